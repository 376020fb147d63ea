/*
 * Builds the set of drawable utensil layers and answers touch hit tests against them. updateLayers
 * rescans the utensils directory, where each subdirectory holding a readable utensil.properties
 * becomes a layer keyed by its directory name with x, y and z values and a single-frame flag. It
 * then keeps only the layers named by the given utensils, sorted by z. Callers get copies of these
 * through getLayers. Because updateLayers clears the recorded rectangles, hasIntersection returns
 * false until updateLayerSizes is called with layers that carry bitmaps.
 */
package com.bridetro.talkingsmeshariki.animation;

import android.content.Context;
import android.graphics.Bitmap;

import com.bridetro.talkingsmeshariki.animation.interactivity.screen.Rect;
import com.bridetro.talkingsmeshariki.utensil.Utensil;
import com.bridetro.talkingsmeshariki.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class LayerManager {

    private static final String TAG = "LayerManager";

    /**
     * Keyed by utensil directory name and replaced as a whole on each scan that finds directories,
     * so a directory whose properties fail to load drops out of it.
     */
    private HashMap<String, AnimationLayer> mLayerMap = new HashMap<String, AnimationLayer>();
    /**
     * Sorted by ascending z and index-aligned with mActiveLayerSizes, which hasIntersection relies
     * on.
     */
    private List<AnimationLayer> mActiveLayers = new ArrayList<AnimationLayer>();
    /**
     * Empty until updateLayerSizes runs, and emptied again by every updateLayers call.
     */
    private List<Rect> mActiveLayerSizes = new ArrayList<Rect>();
    private final String mUtensilsDirPath;

    public LayerManager(Context context) {
        mUtensilsDirPath = new File(context.getExternalFilesDir(null),
                "animations/utensils").getAbsolutePath();
    }

    /**
     * Each entry is a new AnimationLayer built by the copy constructor, in the same z order as the
     * active list.
     */
    public ArrayList<AnimationLayer> getLayers() {
        ArrayList<AnimationLayer> layers = new ArrayList<AnimationLayer>();
        for (AnimationLayer animationLayer : mActiveLayers) {
            layers.add(new AnimationLayer(animationLayer));
        }
        return layers;
    }

    /**
     * The map must be rebuilt before the active list is chosen from it; the old rectangles are
     * dropped because they described the previous layer set.
     */
    public void updateLayers(Utensil[] utensils) {
        updateLayerMapIfNeeded();
        updateSortedLayers(utensils);
        mActiveLayerSizes.clear();
    }

    /**
     * Utensils whose id has no loaded layer are only logged and skipped, so the result can be
     * shorter than the array; e.g. z values 3, 1, 2 end up ordered 1, 2, 3.
     */
    private void updateSortedLayers(Utensil[] utensils) {
        ArrayList<AnimationLayer> layers = new ArrayList<AnimationLayer>();
        for (Utensil utensil : utensils) {
            AnimationLayer layer = mLayerMap.get(utensil.getId());
            if (layer == null) {
                Log.v(TAG, "updateSortedLayers: no such layer %s", utensil.getId());
            } else {
                layers.add(layer);
            }
        }
        Collections.sort(layers, new AnimationLayerComparator());
        mActiveLayers = layers;
        Log.v(TAG, "updateSortedLayers: active layers %d", mActiveLayers.size());
    }

    /**
     * When the directory is missing, unreadable (listFiles returns null) or has no subdirectories,
     * the previous map stays in use.
     */
    private void updateLayerMapIfNeeded() {
        File dirUtensils = new File(mUtensilsDirPath);
        if (!dirUtensils.exists()) {
            Log.v(TAG, "updateLayerMapIfNeeded: no utensils found!");
            return;
        }
        File[] utensilDirs = dirUtensils.listFiles(new UtensilDirFilter());
        if (utensilDirs == null || utensilDirs.length == 0) {
            Log.v(TAG, "updateLayerMapIfNeeded: no utensils found!");
            return;
        }
        HashMap<String, AnimationLayer> layerMap =
                new HashMap<String, AnimationLayer>();
        Log.v(TAG, "updateLayerMapIfNeeded: downloaded utensils count=%d", utensilDirs.length);
        for (int i = 0; i < utensilDirs.length; ++i) {
            Properties properties = new Properties();
            try {
                String directoryName = utensilDirs[i].getName();
                // A missing x, y or z makes parseInt throw NumberFormatException, which the catch
                // below handles like a failed load.
                FileInputStream in = new FileInputStream(
                        new File(utensilDirs[i], "utensil.properties"));
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                // A missing single_frame_animation key parses as false rather than failing.
                AnimationLayer animationLayer = new AnimationLayer(directoryName,
                        Integer.parseInt(properties.getProperty("y")),
                        Integer.parseInt(properties.getProperty("x")),
                        Integer.parseInt(properties.getProperty("z")),
                        Boolean.parseBoolean(properties.getProperty("single_frame_animation")));
                layerMap.put(directoryName, animationLayer);
            } catch (IOException | NumberFormatException e) {
                Log.w(TAG,"updateLayerMapIfNeeded: failed to load utensil properties from %s",
                        utensilDirs[i].getAbsolutePath());
            }
        }
        Log.v(TAG, "updateLayerMapIfNeeded: loaded count=%d", layerMap.size());
        mLayerMap = layerMap;
    }

    private static final class AnimationLayerComparator implements Comparator<AnimationLayer> {
        @Override
        public int compare(AnimationLayer lhs, AnimationLayer rhs) {
            // Ascending z: a layer with a smaller z sorts before one with a larger z.
            return lhs.getZ() - rhs.getZ();
        }
    }

    private static final class UtensilDirFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Plain files next to the utensil directories are ignored.
            return pathname.isDirectory();
        }
    }

    /**
     * Returns false when no rectangles are recorded or when their count differs from the active
     * layers; otherwise the first rectangle containing the point, in z order, gives true.
     */
    public boolean hasIntersection(float x, float y) {
        Log.v(TAG, "hasIntersection: x=%f,y=%f", x, y);
        List<AnimationLayer> layers = mActiveLayers;
        if (layers.isEmpty() || mActiveLayerSizes.isEmpty()) {
            return false;
        }
        List<Rect> layerSizes = mActiveLayerSizes;
        if (layers.size() != layerSizes.size()) {
            return false;
        }
        for (int i = 0; i < layerSizes.size(); ++i) {
            if (layerSizes.get(i).intersectsWith(x, y)) {
                Log.v(TAG, "hasIntersection: intersectsWith layer '%s'", layers.get(i).getName());
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing changes when the list is null or has as many entries as the recorded rectangles. A
     * layer without a bitmap aborts the whole update and keeps the earlier rectangles. Each
     * rectangle is built from the layer's left and top and its bitmap's width and height.
     */
    public void updateLayerSizes(List<AnimationLayer> animationLayers) {
        if (animationLayers == null || animationLayers.size() == mActiveLayerSizes.size()) {
            return;
        }
        Log.v(TAG, "updateLayerSizes: current layers count=%d", animationLayers.size());
        List<Rect> layerSizes = new ArrayList<Rect>(animationLayers.size());
        for (int i = 0; i < animationLayers.size(); ++i) {
            AnimationLayer layer = animationLayers.get(i);
            Bitmap bitmap = layer.getBitmap();
            if (bitmap == null) {
                Log.w(TAG, "updateLayerSizes: layer[%d] bitmap null", i);
                return;
            }
            final Rect currentLayer = new Rect(layer.getLeft(), layer.getTop(), bitmap.getWidth(),
                    bitmap.getHeight());
            layerSizes.add(i, currentLayer);
        }
        mActiveLayerSizes = layerSizes;
        Log.v(TAG, "updateLayerSizes: updated count=%d", mActiveLayerSizes.size());
    }
}
