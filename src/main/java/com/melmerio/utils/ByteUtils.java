/*
 * Lets fixed-size byte buffers be handled with C-style calls: the str functions stop at the
 * terminator that strlen finds, while the mem functions compare or copy exactly n bytes regardless
 * of any 0.
 */
package com.melmerio.utils;

/**
 * C string and memory helpers on byte arrays. A string ends at its first 0 byte or at the end of
 * the array, and bytes compare unsigned.
 */
class ByteUtils {
	protected static int strlen(byte[] s){
		int i=0;
		while(i<s.length&&s[i]!=0){
			i++;
		}
		return i;
	}
	protected static int strcmp(byte[] s1,byte[] s2){
		for(int i=0;;i++){
			// Past an array's end a byte reads as 0, so "ab" compares equal to {'a','b',0,'x'}: at
			// i=2 both sides are 0.
			int c1 = i<s1.length?s1[i]&0xFF:0;
			int c2 = i<s2.length?s2[i]&0xFF:0;
			if(c1!=c2||c1==0){
				return c1-c2;
			}
		}
	}
	protected static int strcmp(byte[] s1,String s2){
		return strcmp(s1,s2.getBytes());
	}
	// Copies at most dst.length bytes, then a 0 where room is left.
	protected static void strcpy(byte[] dst,byte[] src){
		int len = Math.min(strlen(src),dst.length);
		System.arraycopy(src, 0, dst, 0, len);
		if(len<dst.length){
			dst[len] = 0;
		}
	}
	protected static int memcmp(byte[] s1,byte[] s2,int n){
		return memcmp(s1,0,s2,0,n);
	}
	protected static int memcmp(byte[] s1,int off1,byte[] s2,int off2,int n){
		for(int i=0;i<n;i++){
			// Unlike strcmp this does not stop at 0 and checks no bounds, so n past either array's
			// end throws ArrayIndexOutOfBoundsException.
			int diff = (s1[off1+i]&0xFF)-(s2[off2+i]&0xFF);
			if(diff!=0){
				return diff;
			}
		}
		return 0;
	}
	protected static void memcpy(byte[] dst,String src,int n){
		System.arraycopy(src.getBytes(), 0, dst, 0, n);
	}
	// The tail of s from the first c, as a new array, or null when the string holds no c.
	protected static byte[] strchr(byte[] s,char c){
		int len = strlen(s);
		for(int i=0;i<len;i++){
			if(s[i]==(byte)c){
				// The tail runs to the array's end, past the terminator too, so its length is
				// s.length - i, not strlen - i.
				byte[] tail = new byte[s.length-i];
				System.arraycopy(s, i, tail, 0, tail.length);
				return tail;
			}
		}
		return null;
	}
}
