/*
 * One update-table slot; StructSize is 20 name bytes + 4 flag bytes = 24.
 */
package com.melmerio.utils;

class TMSINFOUPFILESTR{
	byte[] FileName = new byte[PPUpdateConstant.MAXFILENAMELEN];// 文件名
	int IsUpdateDone;
	public static final int StructSize = 24;
}
