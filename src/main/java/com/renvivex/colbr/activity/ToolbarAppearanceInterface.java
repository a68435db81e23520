/*
 * Implemented by BaseDrawerActivity so callers can fade its toolbar background.
 */
package com.renvivex.colbr.activity;

public interface ToolbarAppearanceInterface {

    void setToolbarBackgroundAlpha(int alpha);
}
