/*
 * Applies a keyed byte-wise stream transform to arrays of values 0 to 255. EncryptAppReg reverses
 * the input, resets the static state from PC1_APPKEY via DecryptInit, then passes each value
 * through PC1Enc128Byte. That method derives inter from the key and the running si and x1a2, XORs
 * both bytes of inter into the value and folds the input value into the key. All of this state is
 * static and shared between calls.
 */
package com.valletor.newiot.util;

import android.util.Log;

public class QPC1Util
{
	
	public static int[] DecryptKey = new int[16]; //密钥 (PC1密钥转换确保是16个字节)
	public static int[] x1a0 = new int[9];

	public static int inter;
	public static int cfc;
	public static int cfd;
	public static int si;
	public static int x1a2;

	public static int[] PC1_APPKEY = {0x00,0x00,0x00,0x00,
										0x00,0x00,0x00,0x00,
										0x00,0x00,0x00,0x00,
										0x00,0x00,0x00,0x00}; //密钥 (PC1密钥转换确保是16个字节)

	public static void DecryptInit (int[] k)
	{
		si = 0;
		x1a2 = 0;
		System.arraycopy(k, 0, DecryptKey, 0,  k.length);
	}

	public static void EncryptBlock (int[] k)
	{
		for (int i=0; i<k.length; i++)
		{
			k[i] =PC1Enc128Byte(k[i] );
		}
	}

	public static void PC1assemble128()
	{
		int i = 0;
		inter = 0;
		x1a0[i] = 0;

		for (i=0; i<8; i++)
		{
			x1a0[i+1] = x1a0[i] ^ (DecryptKey[i * 2] * 256 + DecryptKey[i * 2 + 1]);

			// 按寄存器交换方式计算新的 si / x1a2
			int dx = x1a2 + i;
			int ax = x1a0[i + 1];
			int cx = 346;
			int bx = 20021;
			// The swaps below leave si as word*346, x1a2 as old si + (x1a2+i)*20021 + word*346,
			// and the slot as word*20021+1, where word is the value computed above, all with int
			// wraparound.
			int tmp = ax;
			ax = si;
			si = tmp;
			tmp = ax;
			ax = dx;
			dx = tmp;
			if (ax != 0)
			{
				ax *= bx;
			}
			tmp = ax;
			ax = cx;
			cx = tmp;
			if (ax != 0)
			{
				ax = si * 346;
				cx += ax;
			}
			tmp = ax;
			ax = si;
			si = tmp;
			ax *= bx;
			dx += cx;
			ax++;
			x1a2 = dx;
			x1a0[i+1] = ax;
			inter ^= (ax ^ dx);
		}
	}

	public static int PC1Enc128Byte(int c)
	{
		PC1assemble128();
		cfc = inter >> 8;
		cfd = inter & 0xFF;
		for (int k=0; k<16; k++)
		{
			// Feeding the input byte into every key entry makes each later output depend on all
			// earlier inputs, so element order matters.
			DecryptKey[k] = (DecryptKey[k] ^ c) & 0xFF;
		}
		c = (cfc ^ cfd ^ c) & 0xFF;
		return c;
	}

	
	public static int[] EncryptAppReg(int[] Reg)
	{
		int[] Result = new int[Reg.length];
		for (int i = 0; i < Reg.length; i++)
		{
			Result[i] = Reg[Reg.length - 1 - i];
		}
		DecryptInit(PC1_APPKEY);
		EncryptBlock(Result);
		return Result;
	}

	public static int byteToInt(byte num)
	{
		// Maps a signed byte to 0..255, for example -1 gives 255 and -128 gives 128.
		return num >=0? num: 128+(num & 0b01111111);
	}

	public static void test()
	{
		int[] ss = new int[] { 0xd8, 0xb0, 0x4c, 0, 0x03, 0x77, 0x61, 0x64, 0x6d, 0x69, 0x6e, 0, 0, 0, 0x61, 0x64,
				0x6d, 0x69, 0x6e, 0, 0, 0 };

		int[] ss2 = QPC1Util.EncryptAppReg(ss);
		for(int i = 0;i<ss2.length;i++)
		{
			Log.v("123", Integer.toHexString(ss2[i]));
		}
	}

	// 原地转换字节数组
	public static void decode(byte[] byetes)
	{
		// 將字節轉換成數組
		int[] buf = new int[byetes.length];
		for (int i = 0; i < byetes.length; i++)
		{
			buf[i] = byteToInt(byetes[i]);
		}
		buf = EncryptAppReg(buf);

		for (int i = 0; i < buf.length; i++)
		{
			byetes[i] = (byte) buf[i];
		}
	}

}
