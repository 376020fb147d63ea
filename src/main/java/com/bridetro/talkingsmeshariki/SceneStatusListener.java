/*
 * Callbacks through which SceneController reports an audio input error and scene start.
 */
package com.bridetro.talkingsmeshariki;

public interface SceneStatusListener {

    void onAudioInputError();

    void onSceneStarted();

}
