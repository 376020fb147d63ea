/*
 * Defines the lifecycle each auxiliary animation runner exposes: start, finish, a finished check
 * and a type match.
 */
package com.bridetro.talkingsmeshariki.animation.auxanimation;

interface AuxAnimationController {

	void start();
	
	void finish();
	
	boolean isFinished();
	
	boolean hasAnimationType(String animationType);
}
