// Working replacement for com.amulyakhare.textdrawable.util.ColorGenerator
// (TextDrawable, which is not served), written for this project.
package com.amulyakhare.textdrawable.util;

import java.util.Random;

public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            0xffe57373, // red
            0xfff06292, // pink
            0xffba68c8, // purple
            0xff7986cb, // indigo
            0xff4fc3f7, // light blue
            0xff4db6ac, // teal
            0xff81c784, // green
            0xffdce775, // lime
            0xffffb74d, // orange
            0xffa1887f, // brown
    });

    private final int[] colors;
    private final Random random = new Random();

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getRandomColor() {
        return colors[random.nextInt(colors.length)];
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
