/*
 * Stand-in for Firebase ML Kit's recognized text (com.google.firebase.ml.vision.text.FirebaseVisionText), which is not
 * served: the text blocks that the stand-in recognizer read from Tesseract's output, each with its lines, their text
 * and their boxes in the image's pixels. A block's text is its lines joined by "\n"; the whole text is the blocks'
 * texts joined by "\n".
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseVisionText {

    private final String text;
    private final List<TextBlock> textBlocks;

    FirebaseVisionText(List<TextBlock> textBlocks) {
        this.textBlocks = Collections.unmodifiableList(new ArrayList<>(textBlocks));
        List<String> texts = new ArrayList<>();
        for (TextBlock block : textBlocks) {
            texts.add(block.getText());
        }
        this.text = String.join("\n", texts);
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final String text;
        private final Rect boundingBox;
        private final List<Line> lines;

        TextBlock(Rect boundingBox, List<Line> lines) {
            this.boundingBox = boundingBox;
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
            List<String> texts = new ArrayList<>();
            for (Line line : lines) {
                texts.add(line.getText());
            }
            this.text = String.join("\n", texts);
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
