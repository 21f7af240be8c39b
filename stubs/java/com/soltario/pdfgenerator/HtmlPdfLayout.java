// Part of the stand-in for the PDF generator library (see CreatePdf): lays HTML out on PDF pages
// in reading order, in place of the WebView the library renders with. It knows what the app's
// documents use: paragraphs, headings, <br>, bold, inline font-size, text-align and
// float:right, tables with borders and background colours, and PNG images given as data: URIs.
package com.soltario.pdfgenerator;

import android.util.Base64;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Unlike a browser, it reads style only from each element's own style attribute, so rules in a
 * style element have no effect. It has no italics or underlines, and lists and blockquotes are
 * plain blocks with no markers or indentation.
 */
final class HtmlPdfLayout {

    private static final float MARGIN = 36f;
    /** CSS pixels to points. */
    private static final float PX = 0.75f;
    private static final float CELL_PADDING = 3f;
    private static final float FLOAT_GAP = 12f;
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList(
            "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote", "center",
            "section", "header", "footer", "article"));
    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("head", "style", "script", "title"));

    private final PdfFile pdf;
    private final float pageHeight;
    /** Top of the next line, in points from the top of the page. */
    private float y = MARGIN;
    /** Bottom margin of the last block, collapsed with the top margin of the next one. */
    private float pendingMargin;
    /** Whitespace was seen since the last word, so the next word follows a space. */
    private boolean pendingSpace;

    private HtmlPdfLayout(float pageWidth, float pageHeight) {
        this.pdf = new PdfFile(pageWidth, pageHeight);
        this.pageHeight = pageHeight;
    }

    static byte[] render(String html, float pageWidth, float pageHeight) {
        HtmlPdfLayout layout = new HtmlPdfLayout(pageWidth, pageHeight);
        Element body = Jsoup.parse(html).body();
        layout.block(body, new Style(12f, false, "left").derive(body), MARGIN, pageWidth - 2 * MARGIN);
        return layout.pdf.toBytes();
    }

    // ---------------- style ----------------

    private static final class Style {
        final float size;
        final boolean bold;
        final String align;

        Style(float size, boolean bold, String align) {
            this.size = size;
            this.bold = bold;
            this.align = align;
        }

        Style derive(Element element) {
            float newSize = size;
            boolean newBold = bold;
            String newAlign = align;
            switch (element.normalName()) {
                case "h1": newSize = size * 2f; newBold = true; break;
                case "h2": newSize = size * 1.5f; newBold = true; break;
                case "h3": newSize = size * 1.17f; newBold = true; break;
                case "h4": newBold = true; break;
                case "h5": newSize = size * 0.83f; newBold = true; break;
                case "h6": newSize = size * 0.67f; newBold = true; break;
                case "b": case "strong": newBold = true; break;
                case "th": newBold = true; newAlign = "center"; break;
                case "center": newAlign = "center"; break;
                default: break;
            }
            String fontSize = css(element, "font-size");
            if (fontSize != null) {
                float value = length(fontSize, size);
                if (value > 0) {
                    newSize = value;
                }
            }
            String weight = css(element, "font-weight");
            if (weight != null) {
                newBold = weight.equals("bold") || weight.equals("bolder") || weight.compareTo("600") >= 0 && weight.length() == 3;
            }
            String textAlign = css(element, "text-align");
            if (textAlign != null) {
                newAlign = textAlign;
            }
            return new Style(newSize, newBold, newAlign);
        }
    }

    /** The value of one property of the element's inline style attribute, or null. */
    private static String css(Element element, String property) {
        // When a property is declared twice, the first declaration wins here but the last wins in
        // a browser: style="font-size:10px;font-size:14px" gives 7.5 pt here, not 10.5 pt.
        for (String declaration : element.attr("style").split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0 && declaration.substring(0, colon).trim().equalsIgnoreCase(property)) {
                return declaration.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /** A CSS length (px, pt, em, or a bare number as px) in points; -1 when not understood. */
    private static float length(String value, float emSize) {
        // Units other than pt, em and % are stripped and read as px, so 2cm gives 1.5 pt rather
        // than about 56.7 pt. A rem value also ends in em and is taken relative to the surrounding
        // size, not the root, and percentages, which a browser resolves, give -1.
        String number = value.replaceAll("[a-z%]+$", "").trim();
        try {
            float n = Float.parseFloat(number);
            if (value.endsWith("pt")) {
                return n;
            } else if (value.endsWith("em")) {
                return n * emSize;
            } else if (value.endsWith("%")) {
                return -1;
            }
            return n * PX;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A #rgb or #rrggbb colour, or -1. */
    private static int color(String value) {
        // Only hex notation is read; named colours and rgb() values, which a browser accepts,
        // leave the cell or row unfilled.
        if (value == null || !value.startsWith("#")) {
            return -1;
        }
        String hex = value.substring(1);
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        try {
            return hex.length() == 6 ? Integer.parseInt(hex, 16) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------- inline items and lines ----------------

    /** A word, an image or a forced line break. */
    private static final class Item {
        String word;
        Style style;
        boolean spaceBefore;
        PngImage image;
        float width;
        float height;

        float ascent() {
            return image != null ? height : style.size * 0.9f;
        }

        float descent() {
            return image != null ? 0f : style.size * 0.3f;
        }
    }

    private static final class Line {
        final List<Item> items = new ArrayList<>();
        float width;
        float ascent;
        float descent;

        float height() {
            return ascent + descent;
        }
    }

    private void addWords(String text, Style style, List<Item> items) {
        // Whitespace always collapses to single spaces, so pre and white-space:pre keep none of
        // the line breaks or runs of spaces a browser would keep.
        String[] words = text.split("[ \t\n\r\f]+", -1);
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                pendingSpace = true;
            }
            if (words[i].isEmpty()) {
                continue;
            }
            Item item = new Item();
            item.word = words[i];
            item.style = style;
            item.spaceBefore = pendingSpace;
            item.width = PdfFile.textWidth(words[i], style.bold, style.size);
            items.add(item);
            pendingSpace = false;
        }
    }

    private void addImage(Element img, List<Item> items) {
        String src = img.attr("src").trim();
        int comma = src.indexOf(',');
        if (!src.startsWith("data:image/png;base64,") || comma == src.length() - 1) {
            return;
        }
        try {
            PngImage image = PngImage.decode(Base64.decode(src.substring(comma + 1), Base64.DEFAULT));
            // A percentage width or height counts as absent here, so the size follows the other
            // attribute or the image's own pixels; a browser takes it as a share of the container.
            float width = length(img.attr("width"), 12f);
            float height = length(img.attr("height"), 12f);
            if (width <= 0 && height <= 0) {
                width = image.width * PX;
            }
            if (width <= 0) {
                width = height * image.width / image.height;
            }
            if (height <= 0) {
                height = width * image.height / image.width;
            }
            Item item = new Item();
            item.image = image;
            item.width = width;
            item.height = height;
            item.spaceBefore = pendingSpace;
            pendingSpace = false;
            items.add(item);
        } catch (Exception e) {
            Log.w(HtmlPdfLayout.class.getName(), "image left out: " + e);
        }
    }

    /** A forced line break (a null item). */
    private void addBreak(List<Item> items) {
        items.add(null);
        pendingSpace = false;
    }

    /** Breaks the items into lines no wider than width; a word wider than a line is split. */
    private static List<Line> lines(List<Item> items, float width, float emptyLineSize) {
        List<Line> lines = new ArrayList<>();
        Line line = new Line();
        for (Item item : items) {
            if (item == null) {
                finish(line, emptyLineSize);
                lines.add(line);
                line = new Line();
                continue;
            }
            // A browser lets an image wider than the line overflow; here it is scaled down to the
            // line width, keeping its aspect ratio.
            if (item.image != null && item.width > width) {
                item.height = item.height * width / item.width;
                item.width = width;
            }
            while (item.word != null && item.width > width && item.word.length() > 1) {
                // Split an overlong word at the last character that still fits.
                int cut = item.word.length() - 1;
                while (cut > 1 && PdfFile.textWidth(item.word.substring(0, cut), item.style.bold, item.style.size) > width) {
                    cut--;
                }
                Item head = word(item.word.substring(0, cut), item.style, item.spaceBefore);
                if (!line.items.isEmpty()) {
                    finish(line, emptyLineSize);
                    lines.add(line);
                    line = new Line();
                }
                place(line, head, false);
                finish(line, emptyLineSize);
                lines.add(line);
                line = new Line();
                item = word(item.word.substring(cut), item.style, false);
            }
            float space = item.spaceBefore && !line.items.isEmpty() ? spaceWidth(item) : 0f;
            if (!line.items.isEmpty() && line.width + space + item.width > width) {
                finish(line, emptyLineSize);
                lines.add(line);
                line = new Line();
                space = 0f;
            }
            place(line, item, space > 0f);
        }
        if (!line.items.isEmpty()) {
            finish(line, emptyLineSize);
            lines.add(line);
        }
        return lines;
    }

    private static Item word(String text, Style style, boolean spaceBefore) {
        Item item = new Item();
        item.word = text;
        item.style = style;
        item.spaceBefore = spaceBefore;
        item.width = PdfFile.textWidth(text, style.bold, style.size);
        return item;
    }

    private static float spaceWidth(Item item) {
        return item.style != null ? PdfFile.textWidth(" ", item.style.bold, item.style.size) : 3f;
    }

    private static void place(Line line, Item item, boolean withSpace) {
        if (withSpace) {
            line.width += spaceWidth(item);
        } else {
            item.spaceBefore = false;
        }
        line.items.add(item);
        line.width += item.width;
        line.ascent = Math.max(line.ascent, item.ascent());
        line.descent = Math.max(line.descent, item.descent());
    }

    /** An empty line gets the height of a line of text of the surrounding size. */
    private static void finish(Line line, float emptyLineSize) {
        if (line.items.isEmpty()) {
            line.ascent = emptyLineSize * 0.9f;
            line.descent = emptyLineSize * 0.3f;
        }
    }

    private void draw(Line line, float x, float top, float width, String align) {
        float start = x;
        // Any other value, justify included, is drawn left aligned, whereas a browser stretches
        // justified lines to both edges.
        if ("right".equals(align)) {
            start = x + width - line.width;
        } else if ("center".equals(align)) {
            start = x + (width - line.width) / 2f;
        }
        float baseline = top + line.ascent;
        float cursor = start;
        for (Item item : line.items) {
            if (item.spaceBefore) {
                cursor += spaceWidth(item);
            }
            if (item.image != null) {
                pdf.image(item.image, cursor, baseline - item.height, item.width, item.height);
            } else {
                pdf.text(cursor, baseline, item.word, item.style.bold, item.style.size);
            }
            cursor += item.width;
        }
    }

    // ---------------- blocks ----------------

    /** Starts a new page when height does not fit below the cursor (unless the page is empty). */
    private void makeRoom(float height) {
        if (y + height > pageHeight - MARGIN && y > MARGIN) {
            pdf.newPage();
            y = MARGIN;
        }
    }

    private void applyMargin(float top) {
        float margin = Math.max(pendingMargin, top);
        pendingMargin = 0f;
        if (y > MARGIN) {
            y += margin;
        }
    }

    /** Lays out the children of element as a flow in the column [x, x + width]. */
    private void block(Element element, Style style, float x, float width) {
        List<Item> inline = new ArrayList<>();
        List<Item> right = new ArrayList<>();
        pendingSpace = false;
        for (Node child : element.childNodes()) {
            flow(child, style, x, width, inline, right);
        }
        paragraph(inline, right, style, x, width);
    }

    private void flow(Node node, Style style, float x, float width, List<Item> inline, List<Item> right) {
        if (node instanceof TextNode) {
            addWords(((TextNode) node).getWholeText(), style, inline);
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        Element element = (Element) node;
        String tag = element.normalName();
        if (SKIPPED.contains(tag)) {
            return;
        }
        Style own = style.derive(element);
        if (tag.equals("br")) {
            addBreak(inline);
        } else if (tag.equals("img")) {
            addImage(element, inline);
        } else if (tag.equals("table")) {
            paragraph(inline, right, style, x, width);
            table(element, own, x, width);
        } else if (tag.equals("hr")) {
            paragraph(inline, right, style, x, width);
            applyMargin(style.size * 0.5f);
            makeRoom(1f);
            pdf.fillRect(x, y, width, 0.75f, 0x808080);
            y += 0.75f;
            pendingMargin = style.size * 0.5f;
        } else if (BLOCKS.contains(tag)) {
            paragraph(inline, right, style, x, width);
            float[] margins = margins(element, own);
            applyMargin(margins[0]);
            block(element, own, x, width);
            pendingMargin = Math.max(pendingMargin, margins[1]);
        } else {
            // Only float:right on an inline element floats. Both float:left and a float on a block
            // element, which the branches above catch, stay in the flow here, unlike in a browser.
            List<Item> target = "right".equals(css(element, "float")) ? right : inline;
            for (Node child : element.childNodes()) {
                flow(child, own, x, width, target, right);
            }
        }
    }

    /** Top and bottom margin of a block element: the browser defaults unless the style sets margin. */
    private static float[] margins(Element element, Style style) {
        float vertical;
        switch (element.normalName()) {
            case "p": case "ul": case "ol": case "blockquote": case "h3": vertical = style.size; break;
            case "h1": vertical = style.size * 0.67f; break;
            case "h2": vertical = style.size * 0.83f; break;
            case "h4": vertical = style.size * 1.33f; break;
            case "h5": vertical = style.size * 1.67f; break;
            case "h6": vertical = style.size * 2.33f; break;
            default: vertical = 0f;
        }
        String margin = css(element, "margin");
        if (margin != null) {
            // Only the first value of margin is used, for top and bottom alike, and margin-top or
            // margin-bottom are not read. So margin: 4px 0 8px gives 3 pt above and below, where a
            // browser puts 8px below.
            float value = length(margin.split("\\s+")[0], style.size);
            vertical = Math.max(value, 0f);
        }
        return new float[]{vertical, vertical};
    }

    /**
     * Draws the collected inline items as lines; items floated right go to the right edge,
     * beside the first lines. Both lists are emptied.
     */
    private void paragraph(List<Item> inline, List<Item> right, Style style, float x, float width) {
        if (inline.isEmpty() && right.isEmpty()) {
            return;
        }
        List<Line> rightLines = lines(right, width / 2f, style.size);
        float rightWidth = 0f;
        for (Line line : rightLines) {
            rightWidth = Math.max(rightWidth, line.width);
        }
        float leftWidth = rightLines.isEmpty() ? width : width - rightWidth - FLOAT_GAP;
        List<Line> leftLines = lines(inline, leftWidth, style.size);
        applyMargin(0f);
        for (int i = 0; i < Math.max(leftLines.size(), rightLines.size()); i++) {
            Line left = i < leftLines.size() ? leftLines.get(i) : null;
            Line side = i < rightLines.size() ? rightLines.get(i) : null;
            float height = Math.max(left != null ? left.height() : 0f, side != null ? side.height() : 0f);
            makeRoom(height);
            if (left != null) {
                draw(left, x, y, leftWidth, style.align);
            }
            if (side != null) {
                draw(side, x + width - side.width, y, side.width, "left");
            }
            y += height;
        }
        inline.clear();
        right.clear();
        pendingSpace = false;
    }

    /** A table: equal column widths over the whole column, cells wrapped, one row at a time. */
    private void table(Element table, Style style, float x, float width) {
        List<Element> rows = table.select("tr");
        // colspan and rowspan are not read, so every cell takes one equal column.
        rows.removeIf(row -> row.closest("table") != table);
        int columns = 1;
        for (Element row : rows) {
            columns = Math.max(columns, row.select("> td, > th").size());
        }
        boolean tableBorder = css(table, "border") != null || !table.attr("border").isEmpty() && !table.attr("border").equals("0");
        float columnWidth = width / columns;
        applyMargin(0f);
        for (Element row : rows) {
            Style rowStyle = style.derive(row);
            int rowColor = color(css(row, "background-color"));
            List<Element> cells = row.select("> td, > th");
            List<List<Line>> cellLines = new ArrayList<>();
            List<Style> cellStyles = new ArrayList<>();
            float rowHeight = 0f;
            for (Element cell : cells) {
                Style cellStyle = rowStyle.derive(cell);
                List<Item> items = new ArrayList<>();
                pendingSpace = false;
                collect(cell, cellStyle, items);
                List<Line> lines = lines(items, columnWidth - 2 * CELL_PADDING, cellStyle.size);
                float height = 2 * CELL_PADDING;
                for (Line line : lines) {
                    height += line.height();
                }
                if (lines.isEmpty()) {
                    height += cellStyle.size * 1.2f;
                }
                rowHeight = Math.max(rowHeight, height);
                cellLines.add(lines);
                cellStyles.add(cellStyle);
            }
            makeRoom(rowHeight);
            for (int c = 0; c < cells.size(); c++) {
                Element cell = cells.get(c);
                float cellX = x + c * columnWidth;
                int cellColor = color(css(cell, "background-color"));
                if (cellColor >= 0 || rowColor >= 0) {
                    pdf.fillRect(cellX, y, columnWidth, rowHeight, cellColor >= 0 ? cellColor : rowColor);
                }
                // Content starts at the top of the cell, whereas a browser centres table cells
                // vertically by default.
                float top = y + CELL_PADDING;
                for (Line line : cellLines.get(c)) {
                    draw(line, cellX + CELL_PADDING, top, columnWidth - 2 * CELL_PADDING, cellStyles.get(c).align);
                    top += line.height();
                }
                if (tableBorder || css(cell, "border") != null) {
                    pdf.strokeRect(cellX, y, columnWidth, rowHeight);
                }
            }
            y += rowHeight;
        }
        pendingSpace = false;
    }

    /** The inline content of a table cell; nested blocks become line breaks. */
    private void collect(Element element, Style style, List<Item> items) {
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode) {
                addWords(((TextNode) node).getWholeText(), style, items);
            } else if (node instanceof Element) {
                Element child = (Element) node;
                String tag = child.normalName();
                if (tag.equals("br")) {
                    addBreak(items);
                } else if (tag.equals("img")) {
                    addImage(child, items);
                } else if (!SKIPPED.contains(tag)) {
                    // A table nested in a cell loses its grid here, and its rows and cells run
                    // together as text between line breaks.
                    boolean block = BLOCKS.contains(tag) || tag.equals("table");
                    if (block && !items.isEmpty() && items.get(items.size() - 1) != null) {
                        addBreak(items);
                    }
                    collect(child, style.derive(child), items);
                    if (block && !items.isEmpty() && items.get(items.size() - 1) != null) {
                        addBreak(items);
                    }
                }
            }
        }
    }
}
