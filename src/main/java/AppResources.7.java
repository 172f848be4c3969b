import javax.microedition.lcdui.Font;

public final class AppResources {
    public static long startTime;
    public static String label;
    public static Controller controller;
    public long byteCount2;
    public static int bufferSize;
    public static boolean compactView;
    public static Font defaultFont;

    public static void reduceModulo(int[] value, int[] modulus) {
        int valueLen = value.length - trimmedLength(0, value);
        int modLen = modulus.length - trimmedLength(0, modulus);

        // difference in significant words between dividend and modulus
        int shift = (value.length - valueLen) - (modulus.length - modLen);
        int[] result = new int[(modulus.length - modLen) + shift];
        int bit = shift << 5;
        while (bit >= 0) {
            // shift modulus left by bit positions into result
            int base;
            {
                int[] dst = result;
                int pos = bit;
                int[] src = modulus;
                int srcStart = modLen;
                int word = pos >>> 5;
                int bitOff = pos & 0x1f;
                int srcLen = src.length - srcStart;
                if (bitOff == 0) {
                    System.arraycopy(src, srcStart, dst, (dst.length - srcLen) - word, srcLen);
                }
                else {
                    int carryShift = 32 - bitOff;
                    int carry;
                    if ((carry = src[srcStart] >>> carryShift) != 0) word++;
                    int out = (dst.length - srcLen) - word;
                    if (carry != 0) dst[out++] = carry;
                    int prev = src[srcStart];
                    for (int k = srcStart + 1; k < srcLen; k++) {
                        int cur = src[k];
                        dst[out++] = (prev << bitOff) | (cur >>> carryShift);
                        prev = cur;
                    }
                    dst[out] = src[(srcLen + srcStart) - 1] << bitOff;
                }
                base = (dst.length - srcLen) - word;
            }

            // compare and subtract
            int diff;
            {

                int[] cmpA = result;
                int cmpPos = base;
                int[] cmpB = value;
                int aIdx = cmpB.length - trimmedLength(valueLen, cmpB);
                int bIdx = cmpA.length - trimmedLength(cmpPos, cmpA);
                if ((cmpB.length - aIdx) != (cmpA.length - bIdx)) {
                    diff = ((cmpB.length - aIdx) - (cmpA.length - bIdx));
                }
                else {
                    while (aIdx < cmpB.length - 1 && cmpB[aIdx] == cmpA[bIdx]) {
                        aIdx++;
                        bIdx++;
                    }
                    diff = (int) (((cmpB[aIdx] & 0xFFFFffffL) - (cmpA[bIdx] & 0xFFFFffffL)) >> 63);
                }
            }

            if (diff < 0) {
                bit--;
            }
            else {
                {
                    int[] subA = result;
                    int subPos = base;
                    int[] subB = value;
                    int subStop = valueLen;
                    int aPos = subB.length - 1;
                    int bPos = subA.length - 1;
                    int borrow = 0;
                    long acc;
                    do {
                        acc = (subB[aPos--] & 0xFFFFffffL) - (subA[bPos--] & 0xFFFFffffL) + borrow;
                        subB[aPos + 1] = (int) acc;
                        borrow = (int) (acc >> 63);
                    } while (bPos >= subPos);

                    while (aPos >= subStop) {
                        if (acc >= 0) break;
                        acc = (subB[aPos--] & 0xFFFFffffL) + borrow;
                        subB[aPos + 1] = (int) acc;
                    }
                }
            }
        }
    }

    private static int sigmaChoose(int x, int y, int z) {
        return (((x >>> 6) | (x << 26)) ^ ((x >>> 11) | (x << 21)) ^ ((x >>> 25) | (x << 7))) + ((x & y) ^ (~x & z));
    }


    private static int sigmaMajority(int x, int y, int z) {
        return (((x >>> 2) | (x << 30)) ^ ((x >>> 13) | (x << 19)) ^ ((x >>> 22) | (x << 10))) + ((x & y) ^ (x & z) ^ (y & z));
    }

    private static int[] multiplyMod(int[] a, int[] b) {
        int[] product = new int[b.length];
        int[] wide;
        multiplyInto(wide = new int[b.length << 1], a, a);
        reduceModulo(wide, b);
        System.arraycopy(wide, wide.length - product.length, product, 0, product.length);

        for (int i = 0; i < wide.length; i++) wide[i] = 0;

        multiplyInto(wide, product, a);
        reduceModulo(wide, b);
        System.arraycopy(wide, wide.length - product.length, product, 0, product.length);
        return product;
    }

    public static int[] multiplyInto(int[] result, int[] x, int[] y) {
        for (int i = y.length - 1; i >= 0; i--) {

            long yi = y[i] & 0xFFFFffffL;
            long carry = 0;
            for (int j = x.length - 1; j >= 0; j--) {
                // accumulate in a long so the carry into the next word is kept

                long t = (carry + ((yi * (x[j] & 0xFFFFffffL)) + (result[i + j + 1] & 0xFFFFffffL)));

                result[i + j + 1] = (int) t;
                carry = t >>> 32;

            }
            result[i] = (int) carry;

        }
        return result;
    }

    public static String buildQuery(PageItem[] items, PageItem item) {
        StringBuffer buffer = new StringBuffer();
        for (PageItem candidate : items) {
            PageItem current;
            if ((current = candidate) != null && (item == null || current.width == item.width) && ((current.kind != 98 && current.kind != 'u' && current.kind != 'e' && current.kind != 'i') || current == item) && ((current.kind != 'c' && current.kind != 'r') || current.enabled)) {
                if (buffer.length() > 0) buffer.append('&');
                buffer.append(current.toQueryString());
            }
        }
        return buffer.toString();
    }

    public static byte[] buildPayload(PageItem[] items) {
        StringBuffer buffer = new StringBuffer();
        byte[] payload = null;
        int total = 0;
        int count = 0;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].kind == 85 && items[i].content != null) {
                    if (count == 0) buffer.append('I').append('=');
                    payload = items[i].content;
                    buffer.append('\u0001').append(items[i].label).append('\u0001').append(payload.length).append(':');
                    total += payload.length;
                    count++;
                }
            }
        }
        if (count > 0) {
            buffer.append('\u0000');
            byte[] header;
            byte[] combined = new byte[(header = buffer.toString().getBytes()).length + total];
            System.arraycopy(header, 0, combined, 0, header.length);
            int pos = header.length;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null && items[i].kind == 85 && items[i].content != null) {
                    System.arraycopy(items[i].content, 0, combined, pos, items[i].content.length);
                    pos += items[i].content.length;
                }
            }
            payload = combined;
        }
        return payload;
    }

}
