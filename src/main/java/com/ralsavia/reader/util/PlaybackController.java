package com.ralsavia.reader.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads article text aloud with the platform's text-to-speech engine.
 */
public class PlaybackController {

    private static final String UTTERANCE = "article-";

    private final TextToSpeech speech;
    private boolean ready;
    private String pendingText;
    private volatile boolean playing;
    private volatile String lastUtterance;

    public PlaybackController(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        speech = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onEngineReady(status == TextToSpeech.SUCCESS);
            }
        });
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId.equals(lastUtterance)) {
                    playing = false;
                }
            }

            @Override
            public void onError(String utteranceId) {
                playing = false;
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Starts reading the text, replacing what is being read. Text given before the engine is
     * ready is read once it is.
     */
    public synchronized void play(String text) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        playing = true;
        if (ready) {
            speak(text);
        } else {
            pendingText = text;
        }
    }

    public synchronized void stop() {
        pendingText = null;
        playing = false;
        speech.stop();
    }

    private synchronized void onEngineReady(boolean success) {
        ready = success;
        if (!success) {
            Log.w("Ralsavia", "PlaybackController - text to speech is not available");
            playing = false;
            pendingText = null;
        } else if (pendingText != null) {
            speak(pendingText);
            pendingText = null;
        }
    }

    private void speak(String text) {
        List<String> chunks = split(text, TextToSpeech.getMaxSpeechInputLength());
        for (int i = 0; i < chunks.size(); i++) {
            String id = UTTERANCE + i;
            lastUtterance = id;
            int mode = i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            if (speech.speak(chunks.get(i), mode, null, id) == TextToSpeech.ERROR) {
                playing = false;
                return;
            }
        }
    }

    /**
     * Splits the text at spaces into pieces the engine accepts.
     */
    private static List<String> split(String text, int max) {
        List<String> chunks = new ArrayList<String>();
        String rest = text;
        while (rest.length() > max) {
            int cut = rest.lastIndexOf(' ', max);
            if (cut <= 0) {
                cut = max;
            }
            chunks.add(rest.substring(0, cut));
            rest = rest.substring(cut).trim();
        }
        if (rest.length() > 0) {
            chunks.add(rest);
        }
        return chunks;
    }
}
