/*
 * Lists storage locations in a dialog without a title and reports the one the user picks. The
 * constructor sets the dialog's content layout and creates the adapter. show looks up the title
 * and list views, styles the title, attaches the click handler and adapter, and shows the dialog.
 * PathAdapter draws each item's last path segment with its available and total size and marks the
 * item whose path equals the stored storage path. A click dismisses the dialog; a writable item
 * goes to the PathSelectListener, and a read-only one raises an alert instead.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.util.FileUtil;
import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.SdcardList;
import com.kk.poem.util.TextStyler;
import com.kk.poem.provider.PreferenceStore;

import java.util.List;

public class SdcardPickerDialog implements AdapterView.OnItemClickListener {

    List<SdcardList.Item> items;

    private Dialog dialog;

    private Context context;

    private TextView titleView;

    private ListView listView;

    private PathSelectListener listener;

    private PathAdapter adapter;

    /**
     * Set by PathAdapter.getView when it draws the row matching the stored path, so it stays null
     * until that row has been drawn.
     */
    private String selectedPath;
    
    private ResourceHelper resources;

    public interface PathSelectListener {

	public void onPathSelected(String oldPath, String newPath);

    }

    public SdcardPickerDialog(Context context, List<SdcardList.Item> items) {
	this.context = context;
	this.items = items;

	resources = new ResourceHelper(context.getResources(), context);
	dialog = new Dialog(this.context);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(resources.getLayoutId("download_path_popup"));
	adapter = new PathAdapter();
    }

    /**
     * Views are looked up and wired again on every call; the adapter built in the constructor is
     * reused.
     */
    public void show() {
	titleView = (TextView) dialog.findViewById(resources
		.getViewId("text_title_path"));
	listView = (ListView) dialog.findViewById(resources
		.getViewId("list_container"));
	TextStyler.apply(context, titleView);
	listView.setOnItemClickListener(this);
	listView.setAdapter(adapter);

	dialog.show();
    }

    public void dismiss() {
	dialog.dismiss();
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(PathSelectListener listener) {
	this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {

	dialog.dismiss();
	// With no listener set, a click only dismisses the dialog, and no alert appears even for a
	// read-only item.
	if (listener != null) {

	    SdcardList.Item item = items.get(position);

	    if (!item.writable) {
		final AlertDialogView alertDialog = new AlertDialogView(context);
		alertDialog.setTitleRes(resources
			.getStringId("sdcard_cannot_write"));
		alertDialog.setShowCancelButton(false);
		alertDialog.setConfirmTextRes(resources
			.getStringId("no"));

		// The OK button only dismisses the alert; the picker was already dismissed above and is
		// not reopened here.
		alertDialog.setOkListener(new DialogButtonListener(this,
			alertDialog));
		alertDialog.show();
	    } else {
		// Notify listener with the previously selected path and the new one.
		listener.onPathSelected(selectedPath, item.path);
	    }

	}
    }

    private class PathAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private TextView nameView;
	private TextView usageView;
	private ImageView imageView;

	public PathAdapter() {
	    inflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
	    return items.size();
	}

	@Override
	public Object getItem(int position) {
	    return items.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    if (convertView == null) {
		convertView = inflater.inflate(
			resources.getLayoutId("sdcard_item"), null);
	    }

	    // Child views are looked up on every call and stored in adapter fields, which each drawn
	    // row overwrites.
	    nameView = (TextView) convertView.findViewById(resources
		    .getViewId("text_sdcard_path"));
	    usageView = (TextView) convertView.findViewById(resources
		    .getViewId("text_usage_info"));
	    imageView = (ImageView) convertView.findViewById(resources
		    .getViewId("image_choose"));

	    SdcardList.Item item = items.get(position);

	    String path = item.path;
	    // Example: "/storage/sdcard1" yields "sdcard1", and a path ending in '/' yields an empty
	    // name.
	    String name = path.substring(
		    path.lastIndexOf("/") + 1, path.length());

	    nameView.setText(name);
	    // Available and total sizes fill the format string's two placeholders in that order.
	    String usageInfo = String.format(context.getResources().getString(
	            resources.getStringId("sdcard_avail_size_dialog")),
	            FileUtil.formatSize(item.available, 1),
		    FileUtil.formatSize(item.total, 1));
	    usageView.setText(usageInfo);

	    String location = PreferenceStore
		    .getStoragePath(context);

	    // Paths are compared as exact strings, so a trailing slash on only one side means no match
	    // and no highlight.
	    if (location.equals(path)) {
		selectedPath = path;
		imageView.setBackgroundResource(resources
			.getDrawableId("fontsize_bg_seleted"));
	    } else {
		imageView.setBackgroundResource(resources
			.getDrawableId("fontsize_bg"));
	    }

	    return convertView;
	}

    }
}
