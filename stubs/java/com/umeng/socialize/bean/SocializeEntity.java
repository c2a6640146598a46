// Stand-in for the Umeng social-share service: the shared item handed back with a share's result.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
