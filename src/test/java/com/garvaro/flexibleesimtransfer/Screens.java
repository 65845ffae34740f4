package com.garvaro.flexibleesimtransfer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a screen as a person sees it: the shown texts, and the view that shows a text. */
final class Screens {
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, null);
        return texts;
    }

    static TextView find(View view, String text) {
        List<TextView> found = new ArrayList<>();
        collect(view, new ArrayList<>(), view2 -> {
            if (found.isEmpty() && text.contentEquals(view2.getText())) found.add(view2);
        });
        if (found.isEmpty()) throw new AssertionError("No view shows " + text + " in " + texts(view));
        return found.get(0);
    }

    private static void collect(View view, List<String> texts,
                                java.util.function.Consumer<TextView> visitor) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) {
            texts.add(text.getText().toString());
            if (visitor != null) visitor.accept(text);
        }
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); ++index) {
                collect(group.getChildAt(index), texts, visitor);
            }
        }
    }

    private Screens() {}
}
