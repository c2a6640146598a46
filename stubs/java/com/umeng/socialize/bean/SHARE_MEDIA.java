// Stand-in for the Umeng social-share service: the share platforms. The order is the share
// dialog's; EventActivity's page names a platform by its ordinal.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN_CIRCLE, WEIXIN, SINA, QZONE, TENCENT, QQ
}
