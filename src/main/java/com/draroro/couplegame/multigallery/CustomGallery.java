package com.draroro.couplegame.multigallery;

/**
 * One image of the device's gallery: its file path and whether it is ticked in the picker.
 */
public class CustomGallery {
	public String sdcardPath;
	public boolean isSelected;
}
