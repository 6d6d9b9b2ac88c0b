package com.fenvitor.player.library.gui.main.settings;

/**
 * an option of an OptionsDialog: the label shown and the value it stands for
 *
 */
public class OptionEntry {

    private String label;
    private Object tag;

    public OptionEntry(String label, Object tag) {
        this.label = label;
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public Object getTag() {
        return tag;
    }
}
