/*
 * Turns a Spinner into a multi-choice picker. The dialog edits the checked array in place, and
 * after each toggle showSelected rebuilds the single entry of shownAdapter, which the spinner
 * displays. setItems must be called to give choices; until then the dialog lists none and the
 * spinner shows an empty line.
 */
package com.telmetor;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner whose tap opens a multi-choice dialog. The spinner itself shows one line: the chosen
 * names joined by ", ".
 */
public class MultiSelectionSpinner extends Spinner {
    String[] names = new String[0];
    /**
     * Same length as names; index i tells whether names[i] is chosen.
     */
    boolean[] checked = new boolean[0];
    ArrayAdapter<String> shownAdapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        iniAdapter(context);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        iniAdapter(context);
    }

    private void iniAdapter(Context context) {
        shownAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        // One empty entry gives the spinner an item to show before setItems runs.
        shownAdapter.add("");
        super.setAdapter(shownAdapter);
    }

    @Override
    public boolean performClick() {
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                        showSelected();
                    }
                })
                .setPositiveButton("OK", null)
                .show();
        // True marks the click as handled, so the spinner's own dropdown is not opened.
        return true;
    }

    /**
     * Replaces the choices; nothing is selected afterwards.
     */
    public void setItems(List<String> items) {
        names = items.toArray(new String[0]);
        checked = new boolean[names.length];
        showSelected();
    }

    /**
     * Positions of the checked names, in list order.
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                positions.add(i);
            }
        }
        return positions;
    }

    /**
     * Example: names A, B, C with A and C checked gives the text "A, C"; with none checked the
     * line is empty.
     */
    private void showSelected() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                if (shown.length() > 0) {
                    shown.append(", ");
                }
                shown.append(names[i]);
            }
        }
        // Clearing before adding keeps exactly one entry in the adapter.
        shownAdapter.clear();
        shownAdapter.add(shown.toString());
    }
}
