/*
 * Reports a sound level for the positions from startPos to endPos.
 */
package com.bridetro.talkingsmeshariki;

public interface SoundLevelProvider{
	int getSoundLevel(int startPos, int endPos);
}
