/*
 * Runs a PIN pad update over a serial link in three stages: a byte handshake, a challenge-response
 * authentication and a chunked file download that ends with a save command. Every packet after the
 * handshake is framed by V10Crc16SendPacket and checked by V10Crc16RecvPacket, which both use the
 * nibble CRC in V10Crc16CCITT. In a reply, the first payload byte sits at index 5 and holds the
 * device status, where 0 means accepted. Status text builds up in updateShowInfo and is passed
 * whole to the display callback after each change.
 */
package com.melmerio.utils;

import java.security.SecureRandom;

import com.melmerio.trans.api.ExComm;
import com.melmerio.trans.api.MathsApi;
import com.melmerio.trans.api.SystemApi;

class V10PUpdate {

	/**
	 * Reset at the start of each download and only appended after that, so each display call shows
	 * the full log so far.
	 */
	private static String updateShowInfo = "";
	/**
	 * Holds one CRC contribution per 4-bit value so the CRC can work a nibble at a time; entry 1
	 * is the polynomial 0x1021 and entry 2 is 0x2042, the same value shifted left one bit.
	 */
	private static final int g_awhalfCrc16CCITT [] = {
		0x0000, 0x1021, 0x2042, 0x3063,
		0x4084, 0x50a5, 0x60c6, 0x70e7,
		0x8108, 0x9129, 0xa14a, 0xb16b,
		0xc18c, 0xd1ad, 0xe1ce, 0xf1ef	
	};
	
	// placeholder authentication key
	private static final byte g_abyAuthenKey[] = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	
	/**
	 * Stops at the first nonzero result and returns it, so handshake, authentication and download
	 * always run in that order. The result codes overlap between stages, so a 1 may come from
	 * either the handshake or the download.
	 */
	protected static int PinPadUpdate(String fileName)
	{
		int Ret = 0;
		Ret = V10HandShakeV10();
		if(Ret == 0 )
		{
			Ret = V10Authentication();
			if( Ret == 0 )
			{
				// The app number is written into the request only for parameter files, so 0 has no
				// effect on an application download.
				Ret = V10DownloadV10SFile(fileName,(byte) PPUpdateConstant.FILE_TYPE_APPLICATION, (byte) 0);
			}
		}
		return Ret;
	}

	/**
	 * Returns 0 on success, 1 for a size or read problem, 4 for an unknown type, 5 for a missing
	 * or rejected reply and 6 when the request cannot be sent.
	 */
	private static int V10DownloadV10SFile(String fileName,byte byFileType,byte byAppNo)
	{
		int iRet = 0;
		int iFileLen = 0;
		int iErrorCount = 0;
		int iReadLen = 0;
		int iSendPacketLen = 0;
		updateShowInfo = "PINPAD UPDATE";
		updateShowInfo += "\r\n";
		updateShowInfo += "开始更新\r\n";
		
		iFileLen = UpdateFileReader.getFileSize(fileName);
		if( iFileLen <= 0 )
		{
			return 1;
		}

		switch( byFileType )
		{
			case PPUpdateConstant.FILE_TYPE_APPLICATION:
				// Application images must be from 10 KB to 1 MB; for example, a 5000-byte file is
				// rejected with 1.
				if( iFileLen > 1024*1024 )
				{
					updateShowInfo += "File size more then 1Mb\r\n";
					PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
					return 1;
				}
				if( iFileLen < 10*1024 )
				{
					updateShowInfo += "File size less then 10kb\r\n";
					PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
					return 1;
				}
				break;
			case PPUpdateConstant.FILE_TYPE_PARAM:
				if( iFileLen > 128*1024 )
				{
					updateShowInfo += "ENV param too big!\r\n";
					PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
					return 1;
				}
				break;
			default:
				updateShowInfo += "File type error!\r\n";
				PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
				return 4;
		}
		
		//Send file info
		byte abyTemp[] = new byte[38];
		// The request starts with the type, a zero byte and the length as 24 bits big-endian; for
		// example, 300000 is written as 0x04, 0x93, 0xE0.
		abyTemp[0] = byFileType; //file type, 3 = env param
		abyTemp[1] = 0;
		abyTemp[2] = (byte) (iFileLen/65536%256); //length
		abyTemp[3] = (byte) (iFileLen%65536/256);
		abyTemp[4] = (byte) (iFileLen%256);
		if( PPUpdateConstant.FILE_TYPE_PARAM == byFileType ) // env param
		{
			abyTemp[5] = byAppNo;
			System.arraycopy(fileName.getBytes(), 0, abyTemp, 6, fileName.getBytes().length);
			abyTemp[22] = 0;
		}
		
		iRet = V10Crc16SendPacket(abyTemp,38,PPUpdateConstant.CMD_LOAD_FILE_REQUEST);
		if( iRet != 0 )
		{
			updateShowInfo += "Send failed!\r\n";
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
			return 6;
		}
		int []rLen = new int[2];
		// The reply is read into the 38-byte request buffer, and the receiver rejects frames
		// longer than that buffer. A nonzero status is reported the same way as a timeout.
		iRet  = V10Crc16RecvPacket(abyTemp,rLen,10000);
		if( iRet != 0 || 0 != abyTemp[5] )
		{
			updateShowInfo += "Timeout...\r\n";
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
			return 5;
		}
		
		int dwCurrentLen = 0;
		iErrorCount = 0;
		while( true )
		{
			// Runs before the end test, so the last call reports the current count equal to the
			// total.
			PPUpdate.updateSerialPortAndShowOper.downloadProgressCallback("",iFileLen,dwCurrentLen);
			
			if( dwCurrentLen >= iFileLen )
			break;
		
			// Chunks are DOWNLOAD_STEP_LEN bytes each, and the last one takes only what remains of
			// the file.
			if( (dwCurrentLen+PPUpdateConstant.DOWNLOAD_STEP_LEN) > iFileLen )
			{
				iReadLen = iFileLen-dwCurrentLen;
			}
			else
			{
				iReadLen = PPUpdateConstant.DOWNLOAD_STEP_LEN;
			}
			
			byte[] sendTemp = new byte[4106];
			
			iRet = UpdateFileReader.readFile(fileName,sendTemp,5,dwCurrentLen,iReadLen);
			if( iRet <= 0 )
			{
				return 1;
			}
			// The data payload is a zero byte, the 24-bit file offset, another zero byte and then
			// the file bytes from index 5. That is why the send length is the byte count read plus
			// 5.
			sendTemp[0] = 0;
			sendTemp[1] = (byte) (dwCurrentLen/65536%256);
			sendTemp[2] = (byte) (dwCurrentLen%65536/256);
			sendTemp[3] = (byte) (dwCurrentLen%256);
			sendTemp[4] = 0;
			
			iSendPacketLen = iRet+5;
			// A chunk is sent at most four times: the first try and three retries. The offset
			// moves only on an accepted reply, so a failed chunk is resent unchanged.
			iErrorCount = 0;
			while(true)
			{
				V10Crc16SendPacket(sendTemp,iSendPacketLen,PPUpdateConstant.CMD_LOAD_FILE_DATA_REQUEST);
				
				byte [] RecvBuf = new byte[1024];
				iRet = V10Crc16RecvPacket(RecvBuf,rLen,3000);
				if( iRet == 0 && 0 == RecvBuf[5] )
				{
					dwCurrentLen += iReadLen;
					break;
				}

				iErrorCount++;
				if( iErrorCount <= 3 )
					continue;
				
				updateShowInfo += "Receive failed!\r\n";
				PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
				return 5;
			}
		}
		
		updateShowInfo += "Saving...\r\n";
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
		// The save request has an empty payload and waits up to 20 s, longer than the per-chunk 3
		// s, for the device to confirm the save.
		V10Crc16SendPacket(abyTemp,0,PPUpdateConstant.CMD_SAVE_FILE_REQUEST);
		iRet  = V10Crc16RecvPacket(abyTemp,rLen,20000);
		if( iRet != 0 || 0 != abyTemp[5] )
		{
			updateShowInfo += "Receive failed!\r\n";
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
			return 5;
		}
		updateShowInfo  += "Success!\r\n";
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
		
		return 0;
	}
	
	/**
	 * Sends 8 random bytes and expects a 39-byte frame whose first 8 payload bytes equal the
	 * random bytes run through MathsApi.DesCalc_Api with g_abyAuthenKey in mode 1. Payload bytes 8
	 * to 15 are then run through the same call and sent back after a 0 status byte. Returns 1 or 3
	 * on send failure, 2 on mismatch, 4 on a bad final length and 5 on a nonzero final status.
	 */
	private static int V10Authentication()
	{
		int iRet = 0;
		int iCount = 0;
		int RevLen = 0;
		byte abyLRand[] = new byte[8];
		byte abyRecvBuff[] = new byte[500];
		byte abyLRand_E[] = new byte[8];
		byte abySendBuff[] = new byte[10];
		
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback("Authentication");
	
		new SecureRandom().nextBytes(abyLRand);
		
		// A 39-byte frame is 7 framing bytes plus 32 payload bytes. If three tries pass without
		// one, control still falls through to the comparison below.
		for( iCount=3; iCount>0; iCount-- )
		{
			iRet = V10Crc16SendPacket(abyLRand, 8, PPUpdateConstant.CMD_AUTHEN1_REQUEST);
			if( iRet != 0 )
			{
				return 1;
			}
			int []arrayLen = new int[2];
			iRet = V10Crc16RecvPacket(abyRecvBuff,arrayLen,1000);
			RevLen = arrayLen[0];
			if( RevLen != 39 )
				continue;
			else
				break;
		}
		
		MathsApi.DesCalc_Api(abyLRand, abyLRand_E, g_abyAuthenKey, 1);

		if( ByteUtils.memcmp(abyLRand_E, 0, abyRecvBuff, 5, 8) != 0 )
		{
			updateShowInfo +=	"&abyRecvBuff[5] = " + new String(abyRecvBuff, 5, 8);
			updateShowInfo += "\r\n";
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback(updateShowInfo);
			// On a mismatch, status 1 is sent to the device in the second-stage command before
			// returning 2.
			abySendBuff[0] = 0x01;
			iRet = V10Crc16SendPacket(abySendBuff, 9, PPUpdateConstant.CMD_AUTHEN2_REQUEST);
			return 2;
		}
		
		abySendBuff[0] = 0x00;
		
		MathsApi.DesCalc_Api(abyRecvBuff, 13, abySendBuff, 1, g_abyAuthenKey, 1);
		
		iRet = V10Crc16SendPacket(abySendBuff, 9, PPUpdateConstant.CMD_AUTHEN2_REQUEST);
		if( iRet != 0 )
		{
			return 3;
		}
		byte Crc16Recv[] = new byte[500];
		int Crc16RLen[] = new int[2];
		iRet = V10Crc16RecvPacket(Crc16Recv,Crc16RLen,1000);
		// A length of 8 is the 7 framing bytes plus the single status byte.
		if( Crc16RLen[0] != 8 )
		{
			PPUpdate.updateSerialPortAndShowOper.displayContentCallback("V10Authentication CrcRecvLen != 8");
			return 4;
		}
		
		if( Crc16Recv[5] != 0 )
		{
			return 5;
		}
		
		return 0;
	}
	
	/**
	 * Sends 'L' and waits up to 100 ms for 'A', repeating for about 3 s. Once 'A' arrives, it
	 * pauses, sends an empty version request and returns the receive result. Returns -2 if the
	 * byte cannot be sent and -1 on timeout.
	 */
	private static int V10HandShakeV10()
	{
		String info = "PINPAD UPDATE\r\n";
		info += "正在检查密码键盘\r\n";
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback(info);
		byte SendBuf[] = new byte[100];
		byte RecvBuf[] = new byte[100];
		int Timerid;
		int Ret = 0;
		
		Timerid = SystemApi.TimerSet_Api();
		while(true)
		{
			SendBuf[0] = 'L';
			Ret = ExComm.SendDatas(SendBuf,1);
			if( Ret != 0 )
				return -2;
	
			Ret = ExComm.RecvDatas(RecvBuf,1, 100);
			if( Ret == 1 && RecvBuf[0] == 'A')
			{
				SystemApi.Delay_Api(100);
				byte []abyRecvBuff = new byte[200];
				Ret = V10Crc16SendPacket(abyRecvBuff,0,PPUpdateConstant.Get_VER_REQUEST);
				if( Ret != 0 )
				{
					PPUpdate.updateSerialPortAndShowOper.displayContentCallback("与密码键盘通信失败");
					return 1;
				}
				
				int []Len = new int[2];
				Ret = V10Crc16RecvPacket(abyRecvBuff,Len,1000);
				return Ret;
			}
			
			if( SystemApi.TimerCheck_Api(Timerid, 3000) == 1 )
				break;
		}
		PPUpdate.updateSerialPortAndShowOper.displayContentCallback("握手数据接收超时");
		return -1;
	}

	private static void V10Crc16CCITT(byte []pbyDataIn,int since,int dwDataLen,byte []abyCrcOut,int abyCrcOutOffset)
	{
		short wCrc;
		byte	byTemp;
		
		int i = since;
		for(wCrc=0; dwDataLen>0; dwDataLen-- )
		{
			// Takes the top nibble of the 16-bit CRC; the masks remove the sign extension from the
			// short.
			byTemp = (byte) (((wCrc >> 8)&0xFF)>>4 & 0xFF);
			wCrc <<= 4;
			// Works the high nibble of the data byte first and the low nibble second. The left
			// shifts drop bits above 16 because the result is stored in a short.
			wCrc ^= g_awhalfCrc16CCITT[(byTemp ^ ((pbyDataIn[i]&0xFF)>>4))];
			byTemp = (byte) (((wCrc >> 8)&0xFF)>>4 & 0xFF);
			wCrc <<= 4;
			wCrc ^= g_awhalfCrc16CCITT[(byTemp ^ (pbyDataIn[i] & 0x0F))];
			i++;
		}
		
		// The CRC starts at 0 and is written high byte first.
		abyCrcOut[abyCrcOutOffset] = (byte) (wCrc >> 8&0xFF);
		abyCrcOut[abyCrcOutOffset+1] = (byte) (wCrc&0xFF);
	}
	/**
	 * Builds the frame as 0x02, a 2-byte command, a 2-byte length, the payload and a 2-byte CRC,
	 * so it is the payload length plus 7 bytes long. For an 8-byte payload, the CRC is at bytes 13
	 * and 14 and 15 bytes are sent. Returns 1 for a payload over 8900 bytes and 2 if the send
	 * fails.
	 */
	private static int V10Crc16SendPacket(byte []pbySendData,int wDataLen,int  wCmd)
	{
	    byte abyBuff[] = new byte[9000];
	    int Ret;
	    
	    if( wDataLen > 8900)
	    {
	        return 1;
	    }
	    abyBuff[0] = 0x02;
	    abyBuff[1] = (byte) (wCmd/256);
	    abyBuff[2] = (byte) (wCmd%256);
	    abyBuff[3] = (byte) (wDataLen/256);
	    abyBuff[4] = (byte) (wDataLen%256);

	    System.arraycopy(pbySendData, 0, abyBuff, 5, wDataLen);

	    // The CRC covers the command, the length and the payload, but not the 0x02 start byte.
	    V10Crc16CCITT(abyBuff,1,wDataLen+4,abyBuff,wDataLen+5);

	    Ret = ExComm.SendDatas(abyBuff, wDataLen+7);
	    if( Ret != 0 )
	    {
	        return 2;
	    }
	    
	    return 0;
	}
	
	/**
	 * Reads into a scratch array and copies only the bytes received to offset since, so earlier
	 * bytes of Recvbuff are left as they were.
	 */
	private static int RecvDatas(byte []Recvbuff,int since,int len,int timeOutMs)
	{
		byte rebuff []  = new byte [Recvbuff.length];
		int Ret = ExComm.RecvDatas(rebuff, len, timeOutMs);
		if( Ret > 0 )
			System.arraycopy(rebuff, 0, Recvbuff, since, Ret);
		return Ret;
	}
	
	/**
	 * Skips bytes until it finds 0x02, gives up with 1 once the overall timeout passes, and reads
	 * the rest of the frame one byte at a time. On success, it copies the whole frame, header
	 * included, into pbyRecvData and stores the frame length in pwPacketLen[0].
	 */
	private static int V10Crc16RecvPacket(byte []pbyRecvData,int []pwPacketLen,int dwTimeoutMs)
	{
	    int Timerid;
	    int wPacketLen;
	    int i;
	    int byRet;
	    byte abyCrc[]=new byte[2];

	    Timerid = SystemApi.TimerSet_Api();
	    
		byte[] recvbuff = new byte[pbyRecvData.length];

	    while( true )
	    {
	        if( SystemApi.TimerCheck_Api(Timerid, dwTimeoutMs) == 1 )
	        {
	        	return 1;
	        }
	        byRet = RecvDatas(recvbuff,0,1,50);
	        if(    1 == byRet
	            && 2 == recvbuff[0] )
	        {
	            break;
	        }
	    }
	    byRet = RecvDatas(recvbuff,1, 4,100);
	    // Returns 2 if any header or body byte does not arrive within 100 ms.
	    if( 4 != byRet )
	    {
	    	return 2;
	    }
	        
	    // length bytes are unsigned
	    wPacketLen = (recvbuff[3]&0xFF)*256 + (recvbuff[4]&0xFF);
	    // The caller's buffer size also limits the frame; for example, a 38-byte buffer accepts a
	    // payload of at most 31 bytes.
	    if( wPacketLen > 5050 || wPacketLen+7 > recvbuff.length )
	    {
	    	PPUpdate.updateSerialPortAndShowOper.displayContentCallback("ength too large,return 3");
	        return 3;
	    }

	    for( i=0; i<wPacketLen+2; i++ )
	    {
	    	byRet = RecvDatas(recvbuff,i+5,1,100);
	        if( byRet != 1 )
	        {
	        	return 2;
	        }
	    }
	    V10Crc16CCITT(recvbuff,1,wPacketLen+4,abyCrc,0);
	    if( ByteUtils.memcmp(abyCrc, 0, recvbuff, 5+wPacketLen, 2) != 0 )
	    {
	    	PPUpdate.updateSerialPortAndShowOper.displayContentCallback("Crc Err,return 5");
	        return 5;
	    }
	    pwPacketLen[0] = wPacketLen+7;
	    
		System.arraycopy(recvbuff, 0, pbyRecvData, 0, wPacketLen+7);
	    return 0;
	}
	/**
	 * Reads the app count from section APPNUM in pp_update.ini. It returns the appname of the
	 * first APP0n section whose version starts with "V10P0", or null if none matches.
	 */
	private static byte[] getV10pNameFromIni() 
	{ 
		UpdateFileReader.IniReader iniReader = new UpdateFileReader.IniReader("pp_update.ini"); 

		
	    for(int i=0;i<Integer.parseInt(iniReader.getValue("APPNUM", "appnum"));i++){
			String section = "APP0"+(i+1); 
			String version = iniReader.getValue(section, "version");
			byte tempbytes[]=new byte[version.getBytes().length];
			System.arraycopy(version.getBytes(), 0, tempbytes, 0, 5);
			byte  V10P0[] = "V10P0".getBytes();
			if(ByteUtils.memcmp(V10P0, tempbytes, 5)==0){
				String appname = iniReader.getValue(section, "appname"); 
				return appname.getBytes(); 
			}
		}
		return null;
	} 
}
