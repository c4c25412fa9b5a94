package com.melmerio.utils;

/**
 * MAXBINFILENUM sizes TMSHEAD (100 entries) and, divided by 5, the 20-entry update table.
 * DOWNLOAD_STEP_LEN*2 gives 2048-byte copy chunks.
 */
class PPUpdateConstant {
		protected static final int MAXFILENAMELEN=20;
		protected static final int MAXBINFILENUM=100;
		protected static final int FILE_TYPE_APPLICATION=2;
		protected static final int FILE_TYPE_PARAM=3; 
		protected static final int DOWNLOAD_STEP_LEN=1024;
		protected static final int MAXSENDRECVLEN=600;
		protected static final int Get_VER_REQUEST=0xB002;
		
		/////////////down app
		protected static final int CMD_AUTHEN1_REQUEST = 0xB100; 
		protected static final int CMD_AUTHEN2_REQUEST = 0xB102; 
		protected static final int CMD_LOAD_FILE_REQUEST = 0xB200; 
		protected static final int CMD_LOAD_FILE_DATA_REQUEST = 0xB202; 
		protected static final int CMD_SAVE_FILE_REQUEST = 0xB204;
}
