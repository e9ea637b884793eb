package com.lorsalor.util;

public class XorCodec{
	public static byte[] xor(byte[] b){
		// The mask alternates 85, 170, 85, … so applying xor twice returns the input.
		int s=85; // 01010101 bit start
		byte[] xor=new byte[b.length];
		for (int i=0;i < b.length;i++){
			xor[i]=(byte)((b[i]&0xff)^s);
			if (i%2==0){
				s=s<<1;
			} else{
				// Acts like an unsigned shift
				s=s>>>1;
			}
		}
		return xor;
	}
	public static byte[] xorInto(byte[] b, byte[] out){
		// out must hold at least b.length bytes.
		int s=85; // 01010101 bit start
		for (int i=0;i < b.length;i++){
			out[i]=(byte)((b[i]&0xff)^s);
			if (i%2==0){
				s=s<<1;
			} else{
				// Acts like an unsigned shift
				s=s>>>1;
			}
		}
		return out;
	}
	public static String xorToString(byte[] b){
		byte[] xor=xor(b);
		return new String(xor);
	}
}
