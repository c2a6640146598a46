/*
 * Base activity that creates a ResourceHelper on creation, so subclasses can look up views,
 * strings, layouts and other resources by name instead of by generated id. It also offers toast
 * helpers, and it builds an FBReaderApp after creating the books database if none exists yet.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

import com.kk.poem.util.ResourceHelper;

public class ResIDActivity extends Activity {

    protected ResourceHelper resIdUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before any lookup by name, since the helper is
        // created here and set back to null in onDestroy.
        resIdUtil = new ResourceHelper(getResources(), getApplicationContext());
    }


    /**
     * use string to get ID .
     */
    protected View findViewByIdStr(String idStr) {
        return super.findViewById(resIdUtil.getViewId(idStr));
    }

    /**
     * short Message
     */
    protected void showToastShortMsgByIdStr(String idStr) {
        Toast.makeText(this, resIdUtil.getStringId(idStr), Toast.LENGTH_SHORT).show();
    }
    
    private void showToastLongMsgByIdStr(String idStr) {
        Toast.makeText(this, resIdUtil.getStringId(idStr), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resIdUtil = null;
    }
    
    protected ZLApplication createApplication() {
		// The database is created only when no instance exists yet, and the new object is not kept
		// here.
		if (SQLiteBooksDatabase.Instance() == null) {
			new SQLiteBooksDatabase(this, "READER");
		}
        return new FBReaderApp();
    }
    
	protected ZLFile fileFromIntent(Intent intent) {
		return null;
		
	}
    
    
    protected Runnable getPostponedInitAction() {
        return null;
    }
    
}
