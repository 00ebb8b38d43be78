package com.google.maps.android.d;

import com.google.maps.android.b.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Point quadtree: items sit in leaf lists until a leaf splits into four children, after which only
 * the children hold items.
 */
public class a_2<T extends a_2.a_3>
{
  private List<T> c;
  private List<a_2<T>> d = null;
  private final com.google.maps.android.b.a_2 a;
  private final int b;

  public a_2(double minX, double maxX, double minY, double maxY)
  {
    this(new com.google.maps.android.b.a_2(minX, maxX, minY, maxY));
  }

  private a_2(double minX, double maxX, double minY, double maxY, int depth)
  {
    this(new com.google.maps.android.b.a_2(minX, maxX, minY, maxY), depth);
  }

  public a_2(com.google.maps.android.b.a_2 bounds)
  {
    this(bounds, 0);
  }

  private a_2(com.google.maps.android.b.a_2 bounds, int depth)
  {
    this.a = bounds;
    this.b = depth;
  }

  private void a(double x, double y, T item) {
    int size;
    if (this.d != null) {
      // Pick the child quadrant that contains the point.
      int i;
      // Quadrant index must match the order children are added in b(); a point on a split line
      // goes to the higher index.
      if (y < this.a.f) {
        if (x < this.a.e) {
          i = 0;
        } 
        else {
          i = 1;
        }
      }
      else if (x < this.a.e) {
        i = 2;
      }
      else {
        i = 3;
      }
      this.d.get(i).a(x, y, item);
    } else {
      if (this.c == null)
        this.c = new ArrayList<T>();

      this.c.add(item);

      // The depth cap stops endless splitting when more than 50 items share one point, since they
      // always land in the same child.
      size = this.c.size();

      // Split a leaf once it holds more than 50 items, up to depth 40.
      if ((size > 50) && (this.b < 40))
        b();
    }
  }

  private void a(com.google.maps.android.b.a_2 range, Collection<T> results) {
    if (!this.a.a(range)) {
      return;
    }

    if (this.d != null) {
      Iterator<a_2<T>> childIterator = this.d.iterator();
      while (childIterator.hasNext()) {
        a_2<T> child = childIterator.next();
        child.a(range, results);
      }
    }
    else if (this.c != null)
      if (range.b(this.a)) {
        results.addAll(this.c);
      } else {
        Iterator<T> itemIterator = this.c.iterator();
        while (itemIterator.hasNext()) {
          T item = itemIterator.next();
          if (range.a(item.d()))
            results.add(item);
        }
      }
  }

  /**
   * d must be set and c detached before re-inserting, so each item takes the child branch instead
   * of returning to this list.
   */
  private void b()
  {
    this.d = new ArrayList<a_2<T>>(4);
    this.d.add(new a_2<T>(this.a.a, this.a.e, this.a.b, this.a.f, this.b + 1));
    this.d.add(new a_2<T>(this.a.e, this.a.c, this.a.b, this.a.f, this.b + 1));
    this.d.add(new a_2<T>(this.a.a, this.a.e, this.a.f, this.a.d, this.b + 1));
    this.d.add(new a_2<T>(this.a.e, this.a.c, this.a.f, this.a.d, this.b + 1));

    List<T> items = this.c;
    this.c = null;
    Iterator<T> iterator = items.iterator();
    while (iterator.hasNext()) {
      T item = iterator.next();
      a(item.d().a, item.d().b, item);
    }
  }

  /**
   * Returns a new list on every call; it is empty when nothing matches.
   */
  public Collection<T> a(com.google.maps.android.b.a_2 range) {
    ArrayList<T> results = new ArrayList<T>();
    a(range, results);
    return results;
  }

  /**
   * Drops all children and items; the node's bounds and depth stay.
   */
  public void a()
  {
    this.d = null;

    if (this.c != null)
      this.c.clear();
  }

  /**
   * Items failing this check are discarded with no error or return value.
   */
  public void a(T item) {
    b point = item.d();
    if (this.a.a(point.a, point.b))
      a(point.a, point.b, item);
  }

  public interface a_3
  {
    b d();
  }
}
