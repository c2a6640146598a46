package com.kk.poem.view;

import com.kk.poem.util.FileUtil;

import java.io.File;

/**
 * 图片的文件缓存，位于 root 目录下的 dir 子目录。Each url maps to a file named by
 * the md5 of the url; a download goes to its ".tmp" file first and becomes the cached file when
 * marked.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(File root, String dir) {
		cacheDir = new File(root, dir);
		cacheDir.mkdirs();
	}

	public File getTempFile(String url) {
		return new File(cacheDir, FileUtil.md5(url.getBytes()) + ".tmp");
	}

	public File getCachedFile(String url) {
		return new File(cacheDir, FileUtil.md5(url.getBytes()));
	}

	public void markCached(String url) {
		getTempFile(url).renameTo(getCachedFile(url));
	}
}
