/*
 * Whole TmsHead table; StructSize is 4 count bytes + 100 × 28 + 4 check bytes = 2808.
 */
package com.melmerio.utils;

class TMSHEAD{
	public int BinfileNum = 0;
	public TMSBINFILE BinFile[] = new TMSBINFILE[PPUpdateConstant.MAXBINFILENUM];
	public int		CrcFlag = 0;
	public static final int StructSize = 2808;
	public TMSHEAD(){
		for(int i=0;i<PPUpdateConstant.MAXBINFILENUM;i++){
			BinFile[i] = new TMSBINFILE();
		}
	}

}
