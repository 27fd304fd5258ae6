/**
 * Axis-aligned rectangle held in shorts. intersects rejects on four separating tests, treating
 * edges unevenly: touching this rectangle's left or top edge counts as apart, touching its right
 * or bottom edge as overlapping. contains excludes all four edges, so in a 10 by 10 rectangle at
 * 0,0 the point (5,5) is inside and (0,5) is not.
 */
final class Rect {

    public short x;
    public short y;
    public short width;
    public short height;

    public Rect() {
    }

    public Rect(short x, short y, short width, short height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean intersects(short ox, short oy, short ow, short oh) {
        if (ox + ow <= x) {
            return false;
        }

        if (x + width < ox) {
            return false;
        }

        if (oy + oh <= y) {
            return false;
        }

        if (y + height < oy) {
            return false;
        }

        return true;
    }

    public final boolean contains(short x2, short y2) {
        if (x2 > x && x2 < x + width) {
            if (y2 > y) {
                if (y2 < y + height)
                    return true;
            }
        }

        return false;
    }
}
