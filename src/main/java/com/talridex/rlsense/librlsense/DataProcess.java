/*
 * Converts raw depth or IR frame buffers of a given width and height into RGB888 buffers through
 * native routines; each fills an OutArg holder whose contents are returned, and the native status
 * code is not checked.
 */
package com.talridex.rlsense.librlsense;

import com.talridex.rlsense.librlsense.RlTypes.*;

import java.nio.ByteBuffer;

public class DataProcess {

	public static ByteBuffer depth2RGB888(ByteBuffer depthData, int width, int height){
		
		OutArg<ByteBuffer> outDepth = new OutArg<ByteBuffer>();
		RlNativeMethods.depth2RGB(depthData, width, height, outDepth);
		return outDepth.mData;
	}

	public static ByteBuffer ir2RGB888(ByteBuffer irData, int width, int height){
		
		OutArg<ByteBuffer> outIr = new OutArg<ByteBuffer>();
		RlNativeMethods.ir2RGB(irData, width, height, outIr);
		return outIr.mData;
	}
}
