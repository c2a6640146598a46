// Stand-in for FBReader's file type (org.geometerplus.zlibrary.core.filesystem).
package org.geometerplus.zlibrary.core.filesystem;

public class ZLFile {
}
