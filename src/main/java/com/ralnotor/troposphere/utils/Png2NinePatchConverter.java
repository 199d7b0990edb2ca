/*
 * Reads the stretch markers from the border pixels, writes them into the binary chunk that
 * NinePatchDrawable expects, and pairs that chunk with the image cropped of its border.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.ralnotor.troposphere.BaseApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Turns an uncompiled nine-patch PNG (1 px border: black pixels on the top row and left column
 * mark the stretchable ranges) into a NinePatchDrawable.
 */
public class Png2NinePatchConverter {

    /**
     * Returns the positions, in content coordinates with the border left out, where the marker row
     * or column turns on or off. Example: a 7 px wide image has 5 content pixels, and black at
     * content pixels 1 and 2 gives [1, 3]. A run that reaches the edge is closed with the length,
     * so the list always has an even size.
     */
    private static ArrayList<Integer> divs(Bitmap bitmap, boolean horizontal) {
        ArrayList<Integer> divs = new ArrayList<>();
        int length = (horizontal ? bitmap.getWidth() : bitmap.getHeight()) - 2;
        boolean inside = false;
        for (int i = 0; i < length; i++) {
            int pixel = horizontal ? bitmap.getPixel(i + 1, 0) : bitmap.getPixel(0, i + 1);
            // Only fully opaque pure black counts as a marker; any other colour, or any
            // transparency, is outside.
            boolean black = Color.alpha(pixel) == 255 && (pixel & 0xffffff) == 0;
            if (black != inside) {
                divs.add(i);
                inside = black;
            }
        }
        if (inside) {
            divs.add(length);
        }
        return divs;
    }

    public static Drawable convert(Bitmap bitmap, String name) throws Exception {
        ArrayList<Integer> xDivs = divs(bitmap, true);
        ArrayList<Integer> yDivs = divs(bitmap, false);
        if (xDivs.isEmpty() || yDivs.isEmpty()) {
            throw new IllegalArgumentException("Not a nine-patch image: " + name);
        }
        // With two x divs and two y divs there are 3×3 = 9 regions, and the buffer takes 32 +
        // 4×(2+2+9) = 84 bytes.
        int regions = (xDivs.size() + 1) * (yDivs.size() + 1);
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + regions))
                .order(ByteOrder.nativeOrder());
        // Four header bytes and then seven zero ints make up the 32-byte fixed part that comes
        // before the div lists.
        chunk.put((byte) 1).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) regions);
        chunk.putInt(0).putInt(0);
        chunk.putInt(0).putInt(0).putInt(0).putInt(0);
        chunk.putInt(0);
        for (int x : xDivs) {
            chunk.putInt(x);
        }
        for (int y : yDivs) {
            chunk.putInt(y);
        }
        for (int i = 0; i < regions; i++) {
            chunk.putInt(1); // no colour hint
        }
        // The content bitmap drops the 1 px border on each side, matching the coordinates that
        // divs returns.
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
        return new NinePatchDrawable(BaseApp.getInstance().getResources(), content, chunk.array(), new Rect(), name);
    }
}
