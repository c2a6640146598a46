/*
 * Lays text out top to bottom by putting each char of the string into its own TextView inside a
 * vertical LinearLayout. setText rebuilds every child and reads charColor and charSize at that
 * moment, so setCharColor and setCharSize take effect only if called before setText.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.util.TextStyler;

public class VerticalTextView extends LinearLayout{ 
    private String text;
    private Context context;
    private int charColor = Color.BLACK;
    /**
     * Defaults to 0, meaning the size from TextStyler or the TextView default is kept; setTextSize
     * reads the value as sp.
     */
    private int charSize;
    
    public VerticalTextView(Context context, AttributeSet attrs) { 
      super(context, attrs);
      setOrientation(VERTICAL);
      this.context = context;
    } 

    public VerticalTextView(Context context){
        super(context);
        setOrientation(VERTICAL);      
        this.context = context;
        this.setClickable(false);
        this.setFocusableInTouchMode(false);
    }
    
    public void setText(String text){
        this.text = text;
        refreshChars(); 
    }
    
    private void refreshChars(){
        // Old children are removed first, so a null text leaves the view empty, while "abc" yields
        // three stacked TextViews.
        this.removeAllViews(); 
        if(text != null){
            char[] chars = text.toCharArray();
            for(int i = 0; i < chars.length; i++){
                TextView tv = new TextView(this.context);
                tv.setTextColor(charColor);
                tv.setClickable(false);
                TextStyler.apply(context, tv);
                tv.setText(text.substring(i, i+1));
                if(this.charSize > 0){
                    tv.setTextSize(this.charSize);
                    tv.setFocusableInTouchMode(false);
                    tv.setClickable(false);
                }
                this.addView(tv);
            }
        }
    }

    public void setCharColor(int charColor) {
        this.charColor = charColor;
    }

    public void setCharSize(int charSize) {
        this.charSize = charSize;
    } 
}
