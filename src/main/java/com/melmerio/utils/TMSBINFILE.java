/*
 * One TmsHead entry; StructSize counts 20 name bytes + 4 + 4 = 28.
 */
package com.melmerio.utils;

class TMSBINFILE{
	public byte[] BinFileName = new byte[PPUpdateConstant.MAXFILENAMELEN];//读取代码的文件名 
	public int BinFileLen = 0;//文件的长度 
	public int BinFileType = 0;
	public static final int StructSize = 28;
}
