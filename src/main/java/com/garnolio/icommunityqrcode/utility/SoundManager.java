/*
 * Plays short audio clips for scan results and gate events through one shared MediaPlayer field.
 * Each play method creates a new player from a raw resource, registers release as its completion
 * listener and starts it. gateSoundMessage first maps a message type to a clip. stopSound and
 * release both clear the field when they free the player it holds.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import com.garnolio.icommunityqrcode.R;

/**
 * Process-wide singleton. Only the most recently created MediaPlayer is kept in the field, so
 * stopSound can reach only that one; each player releases itself when its clip ends.
 */
public class SoundManager {

    private static SoundManager soundManagerInstance = null;

    private MediaPlayer mediaPlayer;
    private Context context;

    /**
     * Created on the first call, and later calls ignore their context argument. The application
     * context is kept so the singleton does not hold on to an activity.
     */
    public static SoundManager getInstance(Context context){
        if (soundManagerInstance == null){
            soundManagerInstance = new SoundManager(context.getApplicationContext());
        }
        return soundManagerInstance;
    }

    private SoundManager(Context context){
        this.context = context;
    }

    public void detectedQRCode(Activity activity){
        // The player is built from the activity passed in rather than the stored context, and it
        // replaces whatever the field held.
        mediaPlayer = MediaPlayer.create(activity, R.raw.detect);
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();
    }

    public void correctQRCode(Activity activity){
        mediaPlayer = MediaPlayer.create(activity, R.raw.correct);
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();
    }

    public void wrongQRCode(Activity activity){
        mediaPlayer = MediaPlayer.create(activity, R.raw.error);
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();
    }

    public void gateSoundMessage(String messageType, Activity activity){

        // Several types share a clip; for example, "scan_error" and "general_error" both play the
        // generic error sound. An unknown type returns before any player is made, so nothing plays
        // and the field keeps its previous player.
        switch (messageType){

            case "scan_success":
                mediaPlayer = MediaPlayer.create(activity, R.raw.successful_scan_gate);
                break;
            case "scan_error":
            case "general_error":
                mediaPlayer = MediaPlayer.create(activity, R.raw.generaic_error_scan);
                break;
            case "financially_blocked":
                mediaPlayer = MediaPlayer.create(activity, R.raw.financial_block);
                break;
            case "wrong_qr":
                mediaPlayer = MediaPlayer.create(activity, R.raw.invitation_different_compound);
                break;
            case "already_used":
                mediaPlayer = MediaPlayer.create(activity, R.raw.beach_pass_or_identity_in_used_already);
                break;
            case "code_expired":
            case "static badge":
                mediaPlayer = MediaPlayer.create(activity, R.raw.identity_badge_screen_shot);
                break;
            case "unit_rented":
                mediaPlayer = MediaPlayer.create(activity, R.raw.access_denied_to_beach_becuase_theunit_is_rented_to_others);
                break;
            case "management_approval":
                mediaPlayer = MediaPlayer.create(activity, R.raw.error);
                break;
            case "owner_not_in":
                mediaPlayer = MediaPlayer.create(activity, R.raw.unit_owners_did_not_sign_in_beach_beach_invitation_rejected);
                break;
            case "gate_connected":
                mediaPlayer = MediaPlayer.create(activity, R.raw.correct);
                break;
            case "gate_disconnected":
                mediaPlayer = MediaPlayer.create(activity, R.raw.error);
                break;
            default:
                return;

        }

        // Reached only after a case has assigned a new player.
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();

    }

    public void stopSound(){

        // The player is stopped and released only while it is playing. A player that has finished
        // has already released itself.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void release(MediaPlayer player){
        // Compares by identity before clearing. If clip A finishes after clip B has started, A is
        // released but the field still points at B, so stopSound can still stop B.
        player.release();
        if (mediaPlayer == player)
            mediaPlayer = null;
    }
}
