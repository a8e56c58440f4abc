/*
 * Input filter for the rename field that accepts only letters and digits and caps the name's total
 * display width at 20, keeping the running width in the editor's nameLength.
 */
package com.ixletec.fragmenttabstudy.tabA;

import android.text.InputFilter;
import android.text.Spanned;

import vn.dralevia.android.tv.common.ProgramFormatter;

final class AreaNameInputFilter implements InputFilter {
    private final MyAreaEditorFragment editor;

    AreaNameInputFilter(MyAreaEditorFragment editor) {
        this.editor = editor;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        final int maxDisplayWidth = 20;

        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i))) {
                return "";
            }
        }
        if (source.length() == 0) return "";
        // Example: with nameLength 18, an insert of width 3 gives 21, which is over 20, so the
        // insert is dropped and nameLength stays 18.
        if ((ProgramFormatter.displayWidth(source.toString()) + editor.nameLength) > maxDisplayWidth)
            return "";

        editor.nameLength += ProgramFormatter.displayWidth(source.toString());
        return source;
    }
}
