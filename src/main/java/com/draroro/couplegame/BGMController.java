/*
 * Plays one looping background track through a single shared MediaPlayer kept in a static field.
 * getInstance builds it on the first call and returns that same object afterwards; releaseInstance
 * frees the player and clears the field, so the next getInstance builds a new one.
 */
package com.draroro.couplegame;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class BGMController {
	private static BGMController controller;
	
	private MediaPlayer player;
	
	/**
	 * context and resId are used only when no instance exists yet; later calls return the existing
	 * controller with its first track.
	 */
	public static BGMController getInstance(Context context, int resId) {
		if (controller == null)
			controller = new BGMController(context, resId);
		return controller;
	}

	public static void releaseInstance() {
		if (controller != null) {
			controller.release();
			controller = null;
		}
	}
	
	private BGMController(Context context, int resId) {
		this.player = MediaPlayer.create(context, resId);
		
		player.setLooping(true);
	}

	public void release() {
		player.reset();
		player.release();
		player = null;
	}

	public void play() {
		try{
			player.start();	
		}catch (IllegalStateException e){
			e.printStackTrace();
			// stop() prepares the player again, which start() needs.
			try{
				stop();
				player.start();
			}catch (IOException e1){
				e1.printStackTrace();
			}
		}
	}

	public void stop() throws IOException {
		player.stop();
		try{
			player.prepare();	
		}catch (IllegalStateException e){
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void setVolume(float left, float right) {
		player.setVolume(left, right);
	}
	
}
