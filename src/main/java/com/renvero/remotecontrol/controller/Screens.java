/*
 * Finds the layout of a Windows host's monitors. command builds a PowerShell command line that
 * prints one "X,Y,WIDTH,HEIGHT" line per screen. parse turns that output into NormRect values in
 * the 0..1 range, ordered by left and then top. The two methods share only the line format, and
 * running the command on the host and passing its output back is left to the caller.
 */
package com.renvero.remotecontrol.controller;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyIterator;
import kotlin.collections.EmptyList;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Enumerates every monitor through PowerShell and maps each one to a
 * rectangle expressed as fractions of the combined area of all monitors.
 */
public final class Screens {

    public static final Screens INSTANCE = new Screens();
    public static final int $stable = 8;

    /**
     * The script first tries to make the PowerShell process DPI aware and swallows any failure, so
     * that Screen bounds are not scaled by DPI virtualization when the call succeeds. It then
     * formats each screen's Bounds as four comma-separated integers.
     */
    private static final String SCRIPT = "try{Add-Type -Name D -Namespace J -MemberDefinition" +
            " '[DllImport(\"user32.dll\")] public static extern bool" +
            " SetProcessDpiAwarenessContext(IntPtr v);';" +
            "[void][J.D]::SetProcessDpiAwarenessContext([IntPtr](-4))}catch{};" +
            "Add-Type -AssemblyName System.Windows.Forms;" +
            "[System.Windows.Forms.Screen]::AllScreens|%{$b=$_.Bounds;" +
            "'{0},{1},{2},{3}' -f $b.X,$b.Y,$b.Width,$b.Height}";

    /**
     * X and Y may be negative, as for monitors left of or above the primary one. Width and height
     * are unsigned digits. Surrounding whitespace, such as a trailing carriage return, is allowed.
     */
    private static final Regex LINE = new Regex("^\\s*(-?\\d+),(-?\\d+),(\\d+),(\\d+)\\s*$");

    private Screens() {
    }

    /** Base64 encoded -EncodedCommand, safe to pass as a single argument. */
    public final String command() {
        Base64.Encoder encoder = Base64.getEncoder();
        // -EncodedCommand takes Base64 of UTF-16LE text, and the Base64 alphabet has no spaces or
        // quotes, so the script needs no shell quoting.
        byte[] bytes = SCRIPT.getBytes(Charsets.UTF_16LE);
        bytes.getClass();
        String encoded = encoder.encodeToString(bytes);
        return "powershell -NoProfile -NonInteractive -EncodedCommand " + encoded;
    }

    /**
     * Parses output lines of "X,Y,WIDTH,HEIGHT" into normalized rectangles
     * relative to the combined area of all monitors.
     */
    public final List<NormRect> parse(String output) {
        output.getClass();
        Regex matcher = LINE;
        Iterable lines = StringsKt.lines(output);
        ArrayList raw = new ArrayList();
        Iterator lineIterator = lines.iterator();
        while (true) {
            if (!lineIterator.hasNext()) {
                break;
            }
            Object item = lineIterator.next();
            String line = (String) item;
            matcher.getClass();
            line.getClass();
            MatchResult.Destructured found = null;
            MatchResult groups;
            // Lines that do not match the whole pattern, such as blank lines or PowerShell
            // messages, are skipped silently.
            Matcher nativeMatcher = matcher.toPattern().matcher(line);
            nativeMatcher.getClass();
            if (!nativeMatcher.matches()) {
                groups = null;
            } else {
                groups = matcher.matchEntire(line);
            }
            if (groups != null) {
                found = new MatchResult.Destructured(groups);
            }
            if (found != null) {
                raw.add(found);
            }
        }
        ArrayList values = new ArrayList(CollectionsKt.collectionSizeOrDefault(raw, 10));
        Iterator matchIterator = raw.iterator();
        while (matchIterator.hasNext()) {
            MatchResult.Destructured match = (MatchResult.Destructured) matchIterator.next();
            int[] arr = new int[4];
            MatchResult matchGroups = match.getMatch();
            String xText = matchGroups.getGroupValues().get(1);
            String yText = matchGroups.getGroupValues().get(2);
            String widthText = matchGroups.getGroupValues().get(3);
            String heightText = matchGroups.getGroupValues().get(4);
            // Digits too long for an int make parseInt throw NumberFormatException, which parse
            // does not catch.
            arr[0] = Integer.parseInt(xText);
            arr[1] = Integer.parseInt(yText);
            arr[2] = Integer.parseInt(widthText);
            arr[3] = Integer.parseInt(heightText);
            values.add(arr);
        }
        ArrayList list = new ArrayList();
        Iterator valueIterator = values.iterator();
        while (valueIterator.hasNext()) {
            Object element = valueIterator.next();
            int[] r = (int[]) element;
            // Screens with zero width or height are dropped, which also keeps the combined width
            // and height below above zero.
            if (r[2] > 0 && r[3] > 0) {
                list.add(element);
            }
        }
        // Output with no usable line gives an empty list rather than an exception.
        if (list.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        Iterator it = list.iterator();
        if (!it.hasNext()) {
            EmptyIterator.INSTANCE.next();
            return null;
        }
        Object next = it.next();
        // The next four passes find the combined bounding box: the smallest left, the smallest
        // top, the largest right edge and the largest bottom edge.
        int min = ((int[]) next)[0];
        while (it.hasNext()) {
            int left = ((int[]) it.next())[0];
            if (min > left) min = left;
        }
        Iterator it2 = list.iterator();
        if (!it2.hasNext()) {
            EmptyIterator.INSTANCE.next();
            return null;
        }
        Object next2 = it2.next();
        int minY = ((int[]) next2)[1];
        while (it2.hasNext()) {
            int top = ((int[]) it2.next())[1];
            if (minY > top) minY = top;
        }
        Iterator it3 = list.iterator();
        if (!it3.hasNext()) {
            EmptyIterator.INSTANCE.next();
            return null;
        }
        int[] first = (int[]) it3.next();
        int maxRight = first[0] + first[2];
        while (it3.hasNext()) {
            int[] cur = (int[]) it3.next();
            int candidate = cur[0] + cur[2];
            if (maxRight < candidate) maxRight = candidate;
        }
        float width = (float) (maxRight - min);
        Iterator it4 = list.iterator();
        if (!it4.hasNext()) {
            EmptyIterator.INSTANCE.next();
            return null;
        }
        int[] first2 = (int[]) it4.next();
        int maxBottom = first2[1] + first2[3];
        while (it4.hasNext()) {
            int[] cur = (int[]) it4.next();
            int candidate = cur[1] + cur[3];
            if (maxBottom < candidate) maxBottom = candidate;
        }
        float height = (float) (maxBottom - minY);
        // Each rectangle becomes fractions of that box. With 0,0,1920,1080 and 1920,0,1280,1024
        // the box is 3200x1080, so the second screen maps to left 0.6, top 0, right 1.0 and bottom
        // about 0.948.
        ArrayList normalized = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator rectIterator = list.iterator();
        while (rectIterator.hasNext()) {
            int[] r = (int[]) rectIterator.next();
            normalized.add(new NormRect(
                    ((float) (r[0] - min)) / width,
                    ((float) (r[1] - minY)) / height,
                    ((float) ((r[0] + r[2]) - min)) / width,
                    ((float) ((r[1] + r[3]) - minY)) / height));
        }
        Function1<NormRect, Comparable<?>> leftTie = Screens::leftKey;
        Function1<NormRect, Comparable<?>> topTie = Screens::topKey;
        // Sorting by left, and by top for equal lefts, gives the same left-to-right order whatever
        // order the screens were printed in.
        List sorted = CollectionsKt.sortedWith(normalized, ComparisonsKt.compareBy(new Function1[]{leftTie, topTie}));
        return sorted;
    }

    /**
     * These are the key extractors for the comparator in parse, and they return the float edge
     * boxed as a Comparable.
     */
    public static Comparable topKey(NormRect rect) {
        return topOf(rect);
    }

    public static Comparable leftKey(NormRect rect) {
        return leftOf(rect);
    }

    private static final Comparable topOf(NormRect rect) {
        rect.getClass();
        return rect.getTop();
    }

    private static final Comparable leftOf(NormRect rect) {
        rect.getClass();
        return rect.getLeft();
    }
}
