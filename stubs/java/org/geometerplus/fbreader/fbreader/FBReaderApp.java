// Stand-in for FBReader's reader application (org.geometerplus.fbreader.fbreader).
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.application.ZLApplication;

public class FBReaderApp extends ZLApplication {
}
