/*
 * Reads and writes primitives, strings, dates, arrays and entities one after another in a
 * caller-supplied byte array through sun.misc.Unsafe. A single cursor, pos, is checked against the
 * buffer length and then advanced by every put and get. One instance serves both directions, so
 * values must be read back in the same order and with the matching methods they were written with.
 * reset() rewinds the cursor, while setData loads bytes without moving it. Variable-length values
 * carry a 4-byte count in front, and entities serialize themselves by calling back into this
 * adapter through write and read.
 */
package com.calnovia.filefreak.lestdb;

import com.calnovia.filefreak.model.LestBaseEntity;
import com.calnovia.filefreak.utils.LestLogger;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import sun.misc.Unsafe;

/**
 * class will be used for quick binary reading to byte array of data
 *
 */
public class LestUnsafeAdapter {


	/**
	 * Obtained once by reflection in the static block at the end; multi-byte values pass through
	 * it in the platform's native byte order.
	 */
	private static final Unsafe unsafe;

	/**
	 * Array base offsets: byteArrayOffset plus pos addresses buffer[pos], and the other three mark
	 * element 0 of the source or target array in the bulk copies.
	 */
	private static final long byteArrayOffset;

	private static final long longArrayOffset;

	private static final long doubleArrayOffset;

	private static final long intArrayOffset;

	private static final int SIZE_OF_BOOLEAN = 1;

	private static final int SIZE_OF_INT = 4;

	private static final int SIZE_OF_LONG = 8;

	private static final int SIZE_OF_CHAR = 2;

	private static final int SIZE_OF_BYTE = 1;

	/**
	 * Next byte to write or read; each advance follows a checkBounds call covering it, so it stays
	 * within 0..buffer.length.
	 */
	private int pos = 0;

	private final byte[] buffer;

	/**
	 * Returns a copy of only the bytes written so far; e.g. after putInt and putString("ab") pos
	 * is 4 + 4 + 2 = 10, so ten bytes come back whatever the buffer size.
	 */
	public byte[] getData() {
		byte res[] = new byte[pos];
		for (int i = 0; i < pos; i++) {
			res[i] = buffer[i];
		}

		return res;
	}

	/**
	 * Copies data to the start of the buffer but leaves pos as is, so call reset() before reading
	 * it back; data longer than the buffer is rejected before any byte is copied.
	 */
	public void setData(byte[] data) {
		if (data.length <= buffer.length) {

			for (int i = 0; i < data.length; i++) {

				buffer[i] = data[i];
			}
		} else {
			throw new IndexOutOfBoundsException("data length " + data.length
					+ ", buffer size " + buffer.length);
		}
	}

	/**
	 * The array is kept rather than copied, so writes land in the caller's array and its length
	 * fixes the capacity.
	 */
	public LestUnsafeAdapter(byte[] buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer cannot be null");
		}
		this.buffer = buffer;
	}

	public void reset() {
		pos = 0;
	}

	/**
	 * Throws before any byte moves, leaving pos unchanged; e.g. with a 16-byte buffer and pos 12,
	 * putLong tests 12 + 8 = 20 > 16 and fails. Negative lengths, such as a corrupt array count,
	 * fail here too.
	 */
	private void checkBounds(long length) {
		if (length < 0 || pos + length > buffer.length) {
			throw new IndexOutOfBoundsException("position " + pos + ", length "
					+ length + ", buffer size " + buffer.length);
		}
	}

	public void putBoolean(boolean value) {
		checkBounds(SIZE_OF_BOOLEAN);
		unsafe.putBoolean(buffer, byteArrayOffset + pos, value);
		pos++;
	}

	public boolean getBoolean() {
		checkBounds(SIZE_OF_BOOLEAN);
		boolean value = unsafe.getBoolean(buffer, byteArrayOffset + pos);
		pos++;
		return value;
	}

	public void putInt(int value) {
		checkBounds(SIZE_OF_INT);
		unsafe.putInt(buffer, byteArrayOffset + pos, value);
		pos += SIZE_OF_INT;
	}

	public int getInt() {
		checkBounds(SIZE_OF_INT);
		int value = unsafe.getInt(buffer, byteArrayOffset + pos);
		pos += SIZE_OF_INT;
		return value;
	}

	public void putLong(long value) {
		checkBounds(SIZE_OF_LONG);
		unsafe.putLong(buffer, byteArrayOffset + pos, value);
		pos += SIZE_OF_LONG;
	}

	public long getLong() {
		checkBounds(SIZE_OF_LONG);
		long value = unsafe.getLong(buffer, byteArrayOffset + pos);
		pos += SIZE_OF_LONG;
		return value;
	}

	public void putByte(byte value) {
		checkBounds(SIZE_OF_BYTE);
		unsafe.putByte(buffer, byteArrayOffset + pos, value);
		pos++;
	}

	public byte getByte() {
		checkBounds(SIZE_OF_BYTE);
		byte value = unsafe.getByte(buffer, byteArrayOffset + pos);
		pos++;
		return value;
	}

	/**
	 * Layout is a 4-byte UTF-8 byte count, then the bytes. For example, "héllo" takes 4 + 6 = 10
	 * bytes because é encodes to two. Prefix and body are checked together, so a string that does
	 * not fit writes nothing, and the exception is logged and rethrown.
	 */
	public void putString(String value) {
		try {
			if (value != null) {
				byte[] b = value.getBytes(StandardCharsets.UTF_8);
				// save length of string
				int charLen = b.length;
				// The long cast keeps prefix plus body from overflowing int in the sum.
				checkBounds((long) SIZE_OF_INT + charLen);
				unsafe.putInt(buffer, byteArrayOffset + pos, charLen);
				pos += SIZE_OF_INT;
				for (int i = 0; i < charLen; i++) {
					unsafe.putByte(buffer, byteArrayOffset + pos, b[i]);
					pos++;
				}
			} else {
				// in case of null simply set -1 as string length
				checkBounds(SIZE_OF_INT);
				unsafe.putInt(buffer, byteArrayOffset + pos, -1);
				pos += SIZE_OF_INT;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			throw err;
		}
	}

	/**
	 * Mirrors putString: a -1 prefix yields null, otherwise charLen bytes are decoded as UTF-8.
	 * Any exception is logged and swallowed and null is returned, with pos possibly already past
	 * the length prefix.
	 */
	public String getString() {
		String res = null;
		try {
			checkBounds(SIZE_OF_INT);
			int charLen = unsafe.getInt(buffer, byteArrayOffset + pos);

			if (charLen == -1) {
				// in case it's null
				pos += SIZE_OF_INT;
				return res;
			}
			pos += SIZE_OF_INT;
			checkBounds(charLen);
			byte[] b = new byte[charLen];
			for (int i = 0; i < charLen; i++) {
				b[i] = unsafe.getByte(buffer, byteArrayOffset + pos);
				pos++;
			}
			res = new String(b, StandardCharsets.UTF_8);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return res;
	}

	/**
	 * Stored as the millisecond value from getTime(), which getDate turns back into an equal Date.
	 */
	public void putDate(Date value) {
		long valueLong = value.getTime();
		checkBounds(SIZE_OF_LONG);
		unsafe.putLong(buffer, byteArrayOffset + pos, valueLong);
		pos += SIZE_OF_LONG;
	}

	public Date getDate() {
		checkBounds(SIZE_OF_LONG);
		long value = unsafe.getLong(buffer, byteArrayOffset + pos);
		pos += SIZE_OF_LONG;
		return new Date(value);
	}

	/**
	 * Writes the count, then copies the whole array in one copyMemory call at 8 bytes per element;
	 * e.g. three longs take 4 + 24 = 28 bytes.
	 */
	public void putLongArray(long[] values) {
		// write array count
		putInt(values.length);
		long bytesToCopy = values.length << 3;
		checkBounds(bytesToCopy);
		unsafe.copyMemory(values, longArrayOffset,
				buffer, byteArrayOffset + pos,
				bytesToCopy);
		pos += bytesToCopy;
	}

	public long[] getLongArray() {
		// first read array count
		int arraySize = getInt();
		// The long cast keeps count times element size from overflowing int before the check.
		checkBounds((long) arraySize * SIZE_OF_LONG);

		long values[] = new long[arraySize];
		long bytesToCopy = values.length << 3;
		unsafe.copyMemory(buffer, byteArrayOffset + pos,
				values, longArrayOffset,
				bytesToCopy);
		pos += bytesToCopy;

		return values;
	}

	public void putDoubleArray(double[] values) {
		// write array count
		putInt(values.length);
		long bytesToCopy = values.length << 3;
		checkBounds(bytesToCopy);
		unsafe.copyMemory(values, doubleArrayOffset,
				buffer, byteArrayOffset + pos,
				bytesToCopy);
		pos += bytesToCopy;
	}

	public double[] getDoubleArray() {
		// first read array count
		int arraySize = getInt();
		// Doubles are 8 bytes like longs, so SIZE_OF_LONG sizes this check.
		checkBounds((long) arraySize * SIZE_OF_LONG);

		double values[] = new double[arraySize];
		long bytesToCopy = values.length << 3;
		unsafe.copyMemory(buffer, byteArrayOffset + pos,
				values, doubleArrayOffset,
				bytesToCopy);
		pos += bytesToCopy;

		return values;
	}

	public void putIntArray(int[] values){
		//write int array count
		putInt(values.length);
		int bytesToCopy = values.length<<2;
		checkBounds(bytesToCopy);
		unsafe.copyMemory(values, intArrayOffset, 
				buffer, byteArrayOffset + pos, 
				bytesToCopy);
		pos += bytesToCopy;
	}

	public int[] getIntArray(){
		// first read array count
		int arraySize = getInt();
		checkBounds((long) arraySize * SIZE_OF_INT);
		int values[]=new int[arraySize];
		long bytesToCopy = values.length<<2;
		unsafe.copyMemory(buffer, byteArrayOffset + pos, 
				values, intArrayOffset, 
				bytesToCopy );
		pos += bytesToCopy;

		return values;
	}

	/**
	 * Same count-then-bytes layout as a string body, written byte by byte and without a null
	 * marker.
	 */
	public void putByteArray(byte[] values){
		//write array count
		putInt(values.length);
		checkBounds(values.length);
		for(int i=0;i<values.length;i++) {
			unsafe.putByte(buffer, byteArrayOffset + pos,values[i] );
			pos ++;
		}
	}

	public byte[] getByteArray(){
		// first read array count
		int arraySize = getInt();
		checkBounds(arraySize);
		byte values[]=new byte[arraySize];
		for(int i=0;i<arraySize;i++) {
			values[i]=unsafe.getByte(buffer, byteArrayOffset + pos);
			pos ++;
		}


		return values;
	}

	
	public void putStringArray(String[] values){
		//write array count
		putInt(values.length);

		for(int i=0; i<values.length;i++){
			putString(values[i]);
		}
	}

	public String[] getStringArray(){
		// first read array count
		int arraySize = getInt();
		// Each element needs at least its 4-byte length prefix, so a count too large for the
		// remaining bytes fails here before any string is read.
		checkBounds((long) arraySize * SIZE_OF_INT);
		String res[]=new String[arraySize];
		for(int i=0;i<arraySize;i++) {
			res[i]=getString();
		}
		return res;
	}
	
	/**
	 * The entity writes its own fields through this adapter; getObject must be given the same
	 * class so that read consumes them in the same order.
	 */
	public void putObject(LestBaseEntity value) {
		value.write(this);
	}

	/**
	 * objclass needs an accessible no-argument constructor for newInstance; on failure the error
	 * is logged and null, or the instance built so far, is returned.
	 */
	public LestBaseEntity getObject(Class objclass) {
		Object value = null;
		try {
			value = objclass.newInstance();
			((LestBaseEntity) value).read(this);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return (LestBaseEntity) value;
	}

	public void putObjectArray(LestBaseEntity[] values) {
		// write array count
		putInt(values.length);

		for (int i = 0; i < values.length; i++) {
			putObject(values[i]);
		}
	}
	
	/**
	 * Elements come from getObject, so one that fails to read is logged and left as null or partly
	 * read, and reading continues with the next.
	 */
	public Object[] getObjectArray(Class objclass) {
		// first read array size
		int arraySize = getInt();
		Object res[] = new Object[arraySize];
		
		for(int i=0; i<arraySize; i++) {
			res[i]=getObject(objclass);
		}
		
		return res;
	}
	

	// obtain a reference to Unsafe via reflection:
	static {
		// Unsafe.getUnsafe refuses application classes, so the private static theUnsafe field is
		// read by reflection; any failure becomes a RuntimeException and the class cannot
		// initialize.
		try {
			Field field = Unsafe.class
					.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			unsafe = (Unsafe) field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		byteArrayOffset = unsafe.arrayBaseOffset(byte[].class);
		longArrayOffset = unsafe.arrayBaseOffset(long[].class);
		doubleArrayOffset = unsafe.arrayBaseOffset(double[].class);
		intArrayOffset = unsafe.arrayBaseOffset(int[].class);
	}

}
