/*
 * Stand-in for the Adobe Creative SDK image editor intent
 * (com.adobe.creativesdk.aviary.AdobeImageIntent), whose library is not served by any registry.
 * It only builds the Intent that asks an external photo editor (another program) to edit an
 * image; the editor answers with the edited file's Uri in the "extra-output-uri" result extra.
 */
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Builds an Intent carrying the edit action, the image Uri typed as any image, and extras for
 * output Uri, format name, quality, exit confirmation and forced crop lists. Each setter writes
 * into that one Intent right away, and build hands back that same Intent.
 */
public class AdobeImageIntent {

    private static final String ACTION_EDIT = "com.adobe.creativesdk.aviary.action.EDIT";

    private static final String EXTRA_OUTPUT = "extra-output";
    private static final String EXTRA_OUTPUT_FORMAT = "extra-output-format";
    private static final String EXTRA_OUTPUT_QUALITY = "extra-output-quality";
    private static final String EXTRA_NO_EXIT_CONFIRMATION = "extra-no-exit-confirmation";
    private static final String EXTRA_CROP_NAMES = "extra-crop-names";
    private static final String EXTRA_CROP_RATIOS = "extra-crop-ratios";
    private static final String EXTRA_CROP_SELECTED_INDEX = "extra-crop-selected-index";

    /**
     * Crop ratios the editor must offer, and the one selected at start.
     */
    public static class ForceCrop {

        private final ArrayList<String> names;
        private final ArrayList<String> ratios;
        private final int selectedIndex;

        ForceCrop(ArrayList<String> names, ArrayList<String> ratios, int selectedIndex) {
            this.names = names;
            this.ratios = ratios;
            this.selectedIndex = selectedIndex;
        }

        public static class Builder {

            private final ArrayList<String> names = new ArrayList<String>();
            private final ArrayList<String> ratios = new ArrayList<String>();
            private int selectedIndex = 0;

            public Builder addCropRatio(String name, String ratio) {
                names.add(name);
                ratios.add(ratio);
                return this;
            }

            public Builder withSelectedIndex(int index) {
                selectedIndex = index;
                return this;
            }

            public ForceCrop build() {
                return new ForceCrop(names, ratios, selectedIndex);
            }
        }
    }

    public static class Builder {

        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(ACTION_EDIT);
        }

        public Builder setData(Uri uri) {
            intent.setDataAndType(uri, "image/*");
            return this;
        }

        public Builder withOutput(Uri uri) {
            intent.putExtra(EXTRA_OUTPUT, uri);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            intent.putExtra(EXTRA_OUTPUT_FORMAT, format.name());
            return this;
        }

        public Builder withOutputQuality(int quality) {
            intent.putExtra(EXTRA_OUTPUT_QUALITY, quality);
            return this;
        }

        public Builder withNoExitConfirmation(boolean noExitConfirmation) {
            intent.putExtra(EXTRA_NO_EXIT_CONFIRMATION, noExitConfirmation);
            return this;
        }

        public Builder forceCrop(ForceCrop forceCrop) {
            intent.putStringArrayListExtra(EXTRA_CROP_NAMES, forceCrop.names);
            intent.putStringArrayListExtra(EXTRA_CROP_RATIOS, forceCrop.ratios);
            intent.putExtra(EXTRA_CROP_SELECTED_INDEX, forceCrop.selectedIndex);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
