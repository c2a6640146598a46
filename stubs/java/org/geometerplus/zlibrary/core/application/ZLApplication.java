// Stand-in for FBReader's application base class (org.geometerplus.zlibrary.core.application).
package org.geometerplus.zlibrary.core.application;

public class ZLApplication {
}
