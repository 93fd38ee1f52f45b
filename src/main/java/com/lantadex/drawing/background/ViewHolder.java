/*
 * Caches a gallery cell's image view on the cell's tag for reuse.
 */
package com.lantadex.drawing.background;

import com.lantadex.gestureimageview.GestureImageView;

class ViewHolder {
    GestureImageView imageView;
}
