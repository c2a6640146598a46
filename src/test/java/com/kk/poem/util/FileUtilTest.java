package com.kk.poem.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

	@Test
	public void headIndexIsThePinyinInitialOfTheFirstCharacter() {
		assertEquals('l' - 'a', FileUtil.getHeadIndex("李白"));
		assertEquals('d' - 'a', FileUtil.getHeadIndex("杜甫"));
		// the first and the last level-1 hanzi of GB2312
		assertEquals('a' - 'a', FileUtil.getHeadIndex("啊"));
		assertEquals('z' - 'a', FileUtil.getHeadIndex("座"));
		assertEquals('s' - 'a', FileUtil.getHeadIndex("Su"));
		// a level-2 hanzi, a digit, a character outside GB2312
		assertEquals(-1, FileUtil.getHeadIndex("鹳"));
		assertEquals(-1, FileUtil.getHeadIndex("7"));
		assertEquals(-1, FileUtil.getHeadIndex("䐜"));
	}
}
