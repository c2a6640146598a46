/*
 * Shows one chapter's text split into swipeable pages, either the original text or its translation
 * depending on an intent flag. onCreate requests the chapter through ApiClient (method 1) or the
 * translation through ChapterLoader (method 2). onDataLoaded receives the results, fills the
 * ViewPager, saves a reading record and then fetches whichever text was not requested first. A
 * chapter id list (method 5) is kept in a static set shared by all instances and gives the
 * previous and next ids. Moving to another chapter, from the MenuListener callbacks or by dragging
 * past the first or last page, starts a new instance and finishes this one.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.data.ApiClient;
import com.kk.poem.data.ChapterLoader;
import com.kk.poem.yiwen.yiwenTable;
import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.BookInfoLoader;
import com.kk.poem.util.BookmarkStore;
import com.kk.poem.view.FontSizePopup;
import com.kk.poem.view.ReadMenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ReadingActivity extends ResIDActivity implements View.OnClickListener, ApiCallback.Callback, FontSizePopup.FontResetListener, ReadMenuPopup.MenuListener {
    public static final String TAG = "ReadingActivity_ ";
    /**
     * The first page holds fewer characters than the others, and page 0 is the only page whose
     * title is shown.
     */
    private static final int PAGE_CHAR_COUNT = 200;
    private static final int FIRST_PAGE_CHAR_COUNT = 150;

    private static final String EXTRA_IS_YUANWEN = "is_yuanwen";
    private static final String EXTRA_CHAPTER_NAME = "c_name";

    /**
     * Translation entry, set by the method 2 result; it stays null until that result arrives.
     */
    yiwenTable.Entry chapterContent;

    Context context;
    /**保存书籍章节列表**/
    public static Set<Integer> selectedIds= new LinkedHashSet<>();
    private int poemId;
    /**
     * Written by countPages each time it runs, so it reflects the text measured last; the page
     * listener uses it to spot the last page.
     */
    private int pageCount;

    /**
     * Stays -1 until updatePrevNextIds finds a neighbour; an id of -1 passed on to a new instance
     * makes that instance finish at once, because onCreate rejects ids that are not above zero.
     */
    private int prevId=-1;
    private int nextId=-1;

    private AppConfig.BookQuery bookInfo;

    /**
     * Original chapter data, set by the method 1 result and null until then.
     */
    BookChapter poemInfo;
    private ViewPager pager;
    /**
     * Maps page position to its inflated view; entries are added in instantiateItem and never
     * removed.
     */
    private HashMap<Integer, View> pageViews;
    /**原文与译文切换**/
    boolean isYuanwen=true;
    /**书签**/
    boolean isBookmarked=false;
    private String chapterName;
    ReadMenuPopup menuDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =ReadingActivity.this;
        pageViews =new HashMap<Integer, View>();
        setContentView(resIdUtil.getLayoutId("reading_ac"));
        initViews();

        poemId=getIntent().getIntExtra("_id",0);
        isYuanwen=getIntent().getBooleanExtra(EXTRA_IS_YUANWEN,true);
        chapterName=getIntent().getStringExtra(EXTRA_CHAPTER_NAME);
        // A missing or non-positive id ends the activity without loading anything.
        if(poemId<=0){
            finish();
        }else{
            // Uses the static id list left by an earlier instance, if there is one; when that list
            // is empty the ids stay -1 until the method 5 result arrives.
            updatePrevNextIds();
            // Only the text for the current mode is requested here; onDataLoaded requests the
            // other one afterwards.
            if(isYuanwen){
                ApiClient.getInstance(ReadingActivity.this).load(1,poemId,8231L,ReadingActivity.this);
            }else{
                ChapterLoader.getInstance(ReadingActivity.this).load(2, poemId, 2L, ReadingActivity.this);
            }
            // The chapter list is queried once, and every later instance then reuses it through
            // the static set.
            if(selectedIds.size()==0){
                loadChapterIds();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initViews() {
        pager = (ViewPager) findViewByIdStr("vPage");
    }

    @Override
    public void onDataLoaded(int method, Object data) {
        switch (method) {
            //原文
            case 1:
                if(data!=null&&data instanceof BookChapter){
                    poemInfo=(BookChapter)data;

                    if(poemInfo !=null){
                        //判断是否为书签
                        AppConfig.BookRecord book= BookmarkStore.getBookmark(context);
                        // The chapter counts as bookmarked only when the stored bookmark has the
                        // same id.
                        if(book!=null&&book.id== poemInfo.id){
                            isBookmarked=true;
                        }
                        //保存阅读记录
                        AppConfig.BookRecord record=new AppConfig.BookRecord();
                        record.id= poemInfo.id;
                        record.title= poemInfo.title;
                        record.content= poemInfo.content;
                        record.detail= poemInfo.detail;
                        // A reading record stamped with the current time is saved every time the
                        // chapter result arrives, in either mode.
                        record.time=System.currentTimeMillis();
                        BookmarkStore.save(ReadingActivity.this,record);
                        // In translation mode the pages already show the translation.
                        if(isYuanwen){
                            showChapter(poemInfo);
                        }
                    }
                    // In original mode this preloads the translation; in translation mode
                    // chapterContent is already set, so no second request is made.
                    if(chapterContent==null){
                        ChapterLoader.getInstance(ReadingActivity.this).load(2,poemId,2L,this);
                    }
                }
                break;
            //译文
            case 2:
                if(data!=null&&data instanceof yiwenTable.Entry){
                    chapterContent=(yiwenTable.Entry)data;
                }
                // This is only true in translation mode, where the translation is requested first.
                // The pager is built from chapterContent.text, and the chapter itself is still
                // fetched for the reading record and the bookmark check.
                if(poemInfo==null){
                    ApiClient.getInstance(ReadingActivity.this).load(1,poemId,8231L,this);
                    setupChapterPager();
                }
                break;
            //章节列表
            case 5:
                if(data!=null){
                    List<BookChapter> chapterList=( List<BookChapter>)data;
                    Set<Integer> ids=new LinkedHashSet<Integer>();
                    for (BookChapter poem : chapterList){
                        ids.add(poem.id);
                    }
                    // Replaces the shared set with the ids in list order, dropping duplicates,
                    // then recomputes this chapter's neighbours.
                    selectedIds=ids;
                    updatePrevNextIds();
                }
                break;
            default:
                break;
        }
    }

    private void showChapter(BookChapter poemInfo) {
        pager.setAdapter(new ReadingPagerAdapter( poemInfo.content));
        if(isYuanwen){
            // Dragging past the edge pages leads to other chapters only in original mode.
            pager.setOnPageChangeListener(new PageChangeListener());
        }
    }

    private void setupChapterPager() {
        pager.setAdapter(new ReadingPagerAdapter(chapterContent.text));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onFontSizeChange() {
        new FontSizePopup(this,this).show();
    }

    private void loadChapterIds(){
        bookInfo= BookInfoLoader.load(this);
        String sortOrder= AppConfig.getSortOrder();
        // The filters come from BookInfoLoader, Integer.MAX_VALUE is passed as a string, and the
        // result comes back through onDataLoaded as method 5.
        ApiClient.getInstance(context).query(5, bookInfo.dynasty, bookInfo.author, bookInfo.category,
                bookInfo.type, bookInfo.tag, String.valueOf(Integer.MAX_VALUE), bookInfo.stage, 4391L, sortOrder, ReadingActivity.this);
    }

    @Override
    public void onNextClick() {
        // Opens the next chapter as a new instance without the mode extra, so it opens in original
        // mode, and then finishes this one.
        Intent intent=new Intent();
        intent.setClass(this, ReadingActivity.class);
        intent.putExtra("_id", nextId);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPreClick() {
        Intent intent=new Intent();
        intent.setClass(this, ReadingActivity.class);
        intent.putExtra("_id", prevId);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMenuClick() {
        // Returns to MainActivity with this chapter id, clearing any activities above it if it is
        // already in the stack, then leaves this screen through onBackPressed.
        Intent intent=new Intent(context,MainActivity.class);
        intent.putExtra("_id",Integer.valueOf(poemId));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        onBackPressed();
    }

    @Override
    public void onTransferClick() {
        // Reopens this chapter in translation mode and passes its title as the chapter name.
        // poemInfo must already be loaded, because its title is read here.
        Intent intent=new Intent(context,ReadingActivity.class);
        intent.putExtra("_id",Integer.valueOf(poemId));
        intent.putExtra(EXTRA_IS_YUANWEN,false);
        intent.putExtra(EXTRA_CHAPTER_NAME, poemInfo.title);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(resIdUtil.getAnimId("in_from_bottom"), resIdUtil.getAnimId("out_to_top"));
        finish();
    }

    @Override
    public void onDictClick() {

    }

    @Override
    public void onFontReset(int fontLevel) {
        // Looks up keys 0 to size-1, so it relies on pages having been created from position 0
        // without gaps. Destroyed pages are still resized, because their map entries remain.
        for(int i=0;i<pageViews.size();i++){
            TextView textView= (TextView)pageViews.get(i).findViewById(resIdUtil.getViewId("reading_txt"));
            textView.setTextSize(getTextSizeForLevel(fontLevel));
        }
    }

    private int getTextSizeForLevel(int fontSizeLevel){
        // Level 1 maps to small, level 3 to large, and level 2 or any other value to medium.
        int textSize= PreferenceStore.FONT_MEDIUM;
        switch (fontSizeLevel){
            case 1:
                textSize=PreferenceStore.FONT_SMALL;
                break;
            case 2:
                textSize=PreferenceStore.FONT_MEDIUM;
                break;
            case 3:
                textSize=PreferenceStore.FONT_LARGE;
                break;
            default:
                break;
        }
        return textSize;
    }

    /**计算分页数，并保存到pageCount
     * @param str
     * @return
     */
    private int countPages(String str){
        // For example, 551 characters leave 401 after the first page; 401/200 is 2 with a
        // remainder, so 2+2 gives 4 pages. 550 characters divide evenly and give 400/200+1 = 3
        // pages. Empty text still counts as one page.
        int size=str.length();
        if(size<=FIRST_PAGE_CHAR_COUNT){
            pageCount=1;
        }else if((size-FIRST_PAGE_CHAR_COUNT)%PAGE_CHAR_COUNT==0){
            pageCount=(size-FIRST_PAGE_CHAR_COUNT)/PAGE_CHAR_COUNT+1;
        }else{
            pageCount=(size-FIRST_PAGE_CHAR_COUNT)/PAGE_CHAR_COUNT+2;
        }
        return pageCount;
    }

    /**截取第index页的字符串
     * @param str
     * @param index 第一页的序号为0
     * @return
     */
    private String getPageText(String str,int index){
        int size=str.length();
        String pageStr=null;
        //第一页
        if(index==0){
            // Text of 150 characters or fewer fits whole on page 0.
            if(size>FIRST_PAGE_CHAR_COUNT){
                pageStr=str.substring(0,FIRST_PAGE_CHAR_COUNT);
            }else{
                pageStr=str;
            }
        }else{
            //最后一页
            if(index==(countPages(str)-1)){
                // Page k starts at (k-1)*200+150. For 551 characters, page 2 runs from 350 to 550
                // and page 3 from 550 to the end. The last page takes whatever remains, so it can
                // be shorter than 200.
                pageStr=str.substring((index-1)*PAGE_CHAR_COUNT+FIRST_PAGE_CHAR_COUNT,str.length());
            }else{
                pageStr=str.substring((index-1)*PAGE_CHAR_COUNT+FIRST_PAGE_CHAR_COUNT, (index-1)*PAGE_CHAR_COUNT+FIRST_PAGE_CHAR_COUNT+PAGE_CHAR_COUNT);
            }
        }
        return pageStr;
    }

    /**根据章节列表确定上一篇和下一篇的id**/
    private void updatePrevNextIds(){
        List<Integer> idList=new ArrayList<Integer>();
        idList.addAll(selectedIds);
        // indexOf returns -1 when this chapter is absent, which leaves both ids as they were; the
        // first chapter gets no previous id and the last gets no next id.
        int index=idList.indexOf(poemId);
        if(index>0){
            prevId=idList.get(index-1);
        }
        if(index>=0&&index+1<idList.size()){
            nextId=idList.get(index+1);
        }
    }

    /**
     * Detects a drag beyond the first or last page. The count of scroll callbacks is reset on
     * every state change, and a second callback during a drag with a zero pixel offset is taken as
     * the pager not moving.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener{
        private boolean isDragging=false;
        private int scrollCount=0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scrollCount++;
            // With a single page, position 0 is also the last page, and the previous-chapter
            // branch is checked first, so such a drag opens the previous chapter.
            if((position==0||position==(pageCount-1))&&isDragging&&scrollCount==2&&positionOffsetPixels==0){
                if(position==0){
                    onPreClick();
                }else if(position==(pageCount-1)){
                    onNextClick();
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any state other than dragging, such as settling or idle, ends the drag.
            if(state==ViewPager.SCROLL_STATE_DRAGGING){
                isDragging=true;
            }else{
                isDragging=false;
            }
            scrollCount=0;
        }
    }

    /**
     * Builds one page view per position from the given text. instantiateItem returns the view
     * itself, so isViewFromObject compares by identity.
     */
    class ReadingPagerAdapter extends PagerAdapter{

        final ReadingActivity activity = ReadingActivity.this;
        String text;

        public ReadingPagerAdapter(String text) {
            this.text=text;
        }

        @Override
        public int getCount() {
            return countPages(text);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater=LayoutInflater.from(context);
            View view;
            // Page 0 uses its own layout and is the only page whose title is made visible and
            // filled.
            if(position==0){
                view =inflater.inflate(resIdUtil.getLayoutId("reading_view_s"),container,false);
            }else{
                view =inflater.inflate(resIdUtil.getLayoutId("reading_view"),container,false);
            }

            TextView title=(TextView)view.findViewById(resIdUtil.getViewId("chapter_name"));

            ImageView bookmark=(ImageView)view.findViewById(resIdUtil.getViewId("btn_mark"));
            ImageView backbtn=(ImageView)view.findViewById(resIdUtil.getViewId("back_detail"));
            TextView content=(TextView)view.findViewById(resIdUtil.getViewId("reading_txt"));
            TextView pageNum=(TextView)view.findViewById(resIdUtil.getViewId("page_num"));

            if(position==0){
                title.setTextColor(Color.BLACK);
                title.setTextSize(36f);
                title.setVisibility(View.VISIBLE);
                // Translation mode takes the title from the intent, because its pager is built
                // before poemInfo has loaded.
                if(isYuanwen){
                    title.setText(poemInfo.title);
                }else{
                    title.setText(chapterName);
                }

            }

            // Page numbers start at 1.
            pageNum.setText("" + (position + 1));
            content.setText(getPageText(text, position));
            content.setTextColor(Color.BLACK);

            int fontLevel = PreferenceStore.getFontSize(context);
            content.setTextSize(getTextSizeForLevel(fontLevel));

            container.addView(view);
            pageViews.put(position,view);
            // Original mode adds the menu tap and the bookmark toggle; translation mode instead
            // shows a back button on a white background.
            if(isYuanwen){
                view.setOnClickListener(new ReadingMenuClickListener(this));
                bookmark.setVisibility(View.VISIBLE);
                if(isBookmarked){
                    bookmark.setBackgroundResource(resIdUtil.getDrawableId("bookmarrk_normal"));
                }else{
                    bookmark.setBackgroundResource(resIdUtil.getDrawableId("bookmarrk_pressed"));
                }
                bookmark.setOnClickListener(new BookmarkClickListener(this,bookmark));
                backbtn.setVisibility(View.GONE);

            }else{
                view.setBackgroundColor(Color.parseColor("#ffffff"));
                bookmark.setVisibility(View.GONE);
                backbtn.setVisibility(View.VISIBLE);
                backbtn.setOnClickListener(new ReadingCloseClickListener(this));
            }
            return view;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view but keeps its map entry.
            container.removeView(pageViews.get(position));
        }
    }
}
