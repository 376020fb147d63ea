package com.bridetro.talkingsmeshariki.animation;

import com.bridetro.talkingsmeshariki.util.StringUtils;

/**
 * Class encapsulates common info on animation sequence to be played.
 */
public final class AnimationInfo {

    /**
     * Code of the animation sequence to use.
     */
    private String animationsSequence;
    /**
     * Identifier of resource that holds preview for current animation type
     * (holds application-level resource key).
     */
    private int animationPreviewResourceId;

    /**
     * Whether current animation is downloadable.
     */
    private boolean mAnimationIsDownloadable;

    /**
     * Url template to use for animation downloading.
     * Requires a Skin name as an argument
     */
    final private String mDownloadUrl;

    /**
     * Creates new <code>AnimationInfo</code> object with the given basic parameters.
     *
     * @param animationSequence          code of the animation sequence to use
     * @param animationPreviewResourceId identifier of resource that holds preview for target animation
     * @param animationIsDownloadable    whether the animation is downloadable
     * @param downloadUrl                url template to use for animation downloading
     * @throws IllegalArgumentException animationSequence is empty or animationPreviewResourceId is negative
     */
    public AnimationInfo(String animationSequence, int animationPreviewResourceId,
                         boolean animationIsDownloadable, String downloadUrl) {
        // Rejects both null and empty sequence codes; the sequence code also serves as this
        // object's id.
        if (StringUtils.isEmpty(animationSequence)) {
            throw new IllegalArgumentException("animationSequence can't be null");
        }
        this.animationsSequence = animationSequence;

        // Zero is allowed, so only negative resource ids are rejected.
        if (animationPreviewResourceId < 0) {
            throw new IllegalArgumentException("animationPreviewId can't be less than zero");
        }

        this.animationPreviewResourceId = animationPreviewResourceId;
        mAnimationIsDownloadable = animationIsDownloadable;
        mDownloadUrl = downloadUrl;
    }

    /**
     * @return code of the animation sequence to use
     */
    public String getAnimationsSequence() {
        return animationsSequence;
    }

    /**
     * @return identifier of resource that holds preview for target animation type
     *         (holds application-level resource key).
     */
    public int getAnimationPreviewResourceId() {
        return animationPreviewResourceId;
    }

    @Override
    public String toString() {
        return String.format("{Animation: sequence='%s}", animationsSequence);
    }

    public String getId() {

        return getAnimationsSequence();
    }

    public boolean isAnimationIsDownloadable() {
        return mAnimationIsDownloadable;
    }

    /**
     * The stored URL is a format template whose placeholder takes the skin id, e.g. "%s/anim.zip"
     * with "red" gives "red/anim.zip".
     */
    public String getDownloadUrl(String skinId) {
        return String.format(mDownloadUrl, skinId);
    }
}
