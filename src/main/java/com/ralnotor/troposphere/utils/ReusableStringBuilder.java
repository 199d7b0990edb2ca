package com.ralnotor.troposphere.utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * Optimized StringBuilder which is retained and reused, does not shrink and
 * keep growing the backing char[].
 */
public class ReusableStringBuilder {

    static final int INITIAL_CAPACITY = 250;

    private static ConcurrentLinkedQueue<ReusableStringBuilder> pool = new ConcurrentLinkedQueue<>();

    // cached reflection construct to avoid overhead & allocations
    private static Constructor<String> stringConstructor;

    private static int idxCounter;

    static {
        try {
            stringConstructor = String.class.getDeclaredConstructor(Integer.TYPE, Integer.TYPE,
                    char[].class);
            stringConstructor.setAccessible(true);
        } catch (Exception e) {
            Log.e("strings", "", e);
            stringConstructor = null;
        }
    }

    private int idx;

    /**
     * The value is used for character storage.
     */
    private char value[];

    /**
     * The count is the number of characters used.
     */
    private int count;

    private ReusableStringBuilder() {
        value = new char[INITIAL_CAPACITY];
        idx = idxCounter++;
    }

    private void enlargeBuffer(int minimumCapacity) {
        int newCount = value.length + (value.length >> 1) + 2;
        if (minimumCapacity > newCount) {
            newCount = minimumCapacity;
        }

        char[] newValue = new char[newCount];
        System.arraycopy(value, 0, newValue, 0, count);
        value = newValue;
    }

    public static ReusableStringBuilder getBuilder() {
        ReusableStringBuilder rsb = pool.poll();
        if (rsb == null) {
            rsb = new ReusableStringBuilder();
        }

        return rsb;
    }

    private StringIndexOutOfBoundsException indexAndLength(int index) {
        throw new StringIndexOutOfBoundsException(index);
    }

    static String newString(char[] value, int offset, int count) {
        if (stringConstructor != null) {
            try {
                // A copy, so the string never shares the builder's reused buffer.
                return stringConstructor.newInstance(0, count, Arrays.copyOfRange(value, offset, offset + count));
            } catch (Exception e) {
            }
        }

        return new String(value, offset, count);
    }

    private StringIndexOutOfBoundsException startEndAndLength(int start, int end) {
        throw new StringIndexOutOfBoundsException(end - start);
    }

    public ReusableStringBuilder append(char c) {
        append0(c);
        return this;
    }

    public ReusableStringBuilder append(double d) {
        append(Double.toString(d));
        return this;
    }

    public ReusableStringBuilder append(float f) {
        append(Float.toString(f));
        return this;
    }

    public ReusableStringBuilder append(int i) {
        append(Integer.toString(i));
        return this;
    }

    public ReusableStringBuilder append(long l) {
        append(Long.toString(l));
        return this;
    }

    public ReusableStringBuilder append(Object obj) {
        if (obj == null) {
            appendNull();
        }
        else {
            append0(obj.toString());
        }
        return this;
    }

    public ReusableStringBuilder append(String str) {
        append0(str);
        return this;
    }

    public ReusableStringBuilder append(boolean b) {
        append0(b ? "true" : "false");
        return this;
    }

    public ReusableStringBuilder append(char[] ch) {
        append0(ch);
        return this;
    }

    public ReusableStringBuilder append(char[] str, int offset, int len) {
        append0(str, offset, len);
        return this;
    }

    final void append0(char c) {
        if (count == value.length) {
            enlargeBuffer(count + 1);
        }
        value[count++] = c;
    }

    final void append0(String string) {
        if (string == null) {
            appendNull();
            return;
        }
        int adding = string.length();
        int newCount = count + adding;
        if (newCount > value.length) {
            enlargeBuffer(newCount);
        }
        string.getChars(0, adding, value, count);
        count = newCount;
    }

    final void append0(char[] chars) {
        int newCount = count + chars.length;
        if (newCount > value.length) {
            enlargeBuffer(newCount);
        }
        System.arraycopy(chars, 0, value, count, chars.length);
        count = newCount;
    }

    final void append0(char[] str, int offset, int len) {
        if (str.length < offset + len) {
            throw new IllegalArgumentException();
        }
        int newCount = count + len;
        if (newCount > value.length) {
            enlargeBuffer(newCount);
        }
        System.arraycopy(str, offset, value, count, len);
        count = newCount;
    }

    final void appendNull() {
        int newCount = count + 4;
        if (newCount > value.length) {
            enlargeBuffer(newCount);
        }
        value[count++] = 'n';
        value[count++] = 'u';
        value[count++] = 'l';
        value[count++] = 'l';
    }

    public int capacity() {
        return value.length;
    }
    
    public char charAt(int index) {
        if (0 <= index && index < count) {
            return value[index];
        }
        throw indexAndLength(index);
    }

    public void ensureCapacity(int minimum) {
        if (minimum > value.length) {
            int newSize = value.length * 2 + 2;
            if (minimum > newSize) {
                newSize = minimum;
            }
            enlargeBuffer(newSize);
        }
    }

    public void getChars(int start, int end, char[] buffer, int index) {
        if (start > count || end > count || start > end) {
            throw startEndAndLength(start, end);
        }
        System.arraycopy(value, start, buffer, index, end - start);
    }

    public int getIdx() {
        return idx;
    }

    final char[] getValue() {
        return value;
    }

    public int indexOf(String string) {
        return indexOf(string, 0);
    }

    public int indexOf(String subString, int start) {
        if (start < 0) {
            start = 0;
        }
        int subCount = subString.length();
        if (subCount > 0) {
            if (subCount + start > count) {
                return -1;
            }
            char firstChar = subString.charAt(0);
            while (true) {
                boolean containsChar = false;
                if (start < count) {
                    if (value[start] != firstChar) {
                        start++;
                        continue;
                    }
                    containsChar = true;
                }

                if (!containsChar || subCount + start > count) {
                    return -1;
                }
                int o1 = start;
                int o2 = 0;
                while (++o2 < subCount && value[++o1] == subString.charAt(o2)) {
                    // empty
                }
                if (o2 == subCount) {
                    return start;
                }
                start++;
            }
        }
        return start < count || start == 0 ? start : count;
    }

    public int length() {
        return count;
    }

    public void release() {
        setLength(0);

        pool.offer(this);
    }

    public void setLength(int length) {
        if (length < 0) {
            throw new StringIndexOutOfBoundsException("length < 0: " + length);
        }

        if (count < length) {
            Arrays.fill(value, count, length, '\u0000');
        }

        count = length;
    }

    public String substring(int start) {
        if (start < 0 || start > count) {
            throw indexAndLength(start);
        }
        if (start == count) {
            return "";
        }
        return new String(value, start, count - start);
    }

    public String substring(int start, int end) {
        if (start < 0 || start > end || end > count) {
            throw startEndAndLength(start, end);
        }
        if (start == end) {
            return "";
        }
        return new String(value, start, end - start);
    }

    @Override
    public String toString() {
        if (count == 0) {
            return "";
        }
        return newString(value, 0, count);
    }

}
