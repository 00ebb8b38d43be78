/*
 * Indexes items by their point in a tree of rectangles. add drops points outside the root bounds,
 * and insert walks down to the leaf whose quadrant holds the point. A leaf collects items in a
 * list until it has more than 50, then split makes four children and moves every item into them.
 * search visits only nodes whose bounds intersect the range, and copies whole leaves that the
 * range covers.
 */
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PointQuadTree<T extends PointQuadTree.Item>
{
  /**
   * Items of a leaf, created on the first insert and set back to null once the node splits.
   */
  private List<T> c;
  /**
   * Null while the node is a leaf; after split it holds the four quadrants in the index order that
   * insert uses.
   */
  private List<PointQuadTree<T>> d = null;
  private final Bounds a;
  /**
   * Depth below the root, which starts at 0; leaves at depth 40 never split and keep growing past
   * 50 items.
   */
  private final int b;

  public PointQuadTree(double minX, double maxX, double minY, double maxY)
  {
    this(new Bounds(minX, maxX, minY, maxY));
  }

  private PointQuadTree(double minX, double maxX, double minY, double maxY, int depth)
  {
    this(new Bounds(minX, maxX, minY, maxY), depth);
  }

  public PointQuadTree(Bounds bounds)
  {
    this(bounds, 0);
  }

  private PointQuadTree(Bounds bounds, int depth)
  {
    this.a = bounds;
    this.b = depth;
  }

  private void insert(double x, double y, T item) {
    int size;
    if (this.d != null) {
      // Pick the child quadrant that contains the point.
      int i;
      // Quadrant index must match the order children are added in split(); a point on a split line
      // goes to the higher index.
      if (y < this.a.midY) {
        if (x < this.a.midX) {
          i = 0;
        } 
        else {
          i = 1;
        }
      }
      else if (x < this.a.midX) {
        i = 2;
      }
      else {
        i = 3;
      }
      this.d.get(i).insert(x, y, item);
    } else {
      if (this.c == null)
        this.c = new ArrayList<T>();

      this.c.add(item);

      size = this.c.size();

      // Split a leaf once it holds more than 50 items, up to depth 40.
      if ((size > 50) && (this.b < 40))
        split();
    }
  }

  private void search(Bounds range, Collection<T> results) {
    if (!this.a.intersects(range)) {
      return;
    }

    if (this.d != null) {
      Iterator<PointQuadTree<T>> childIterator = this.d.iterator();
      while (childIterator.hasNext()) {
        PointQuadTree<T> child = childIterator.next();
        child.search(range, results);
      }
    }
    else if (this.c != null)
      if (range.contains(this.a)) {
        results.addAll(this.c);
      } else {
        Iterator<T> itemIterator = this.c.iterator();
        while (itemIterator.hasNext()) {
          T item = itemIterator.next();
          if (range.contains(item.getPoint()))
            results.add(item);
        }
      }
  }

  private void split()
  {
    this.d = new ArrayList<PointQuadTree<T>>(4);
    this.d.add(new PointQuadTree<T>(this.a.minX, this.a.midX, this.a.minY, this.a.midY, this.b + 1));
    this.d.add(new PointQuadTree<T>(this.a.midX, this.a.maxX, this.a.minY, this.a.midY, this.b + 1));
    this.d.add(new PointQuadTree<T>(this.a.minX, this.a.midX, this.a.midY, this.a.maxY, this.b + 1));
    this.d.add(new PointQuadTree<T>(this.a.midX, this.a.maxX, this.a.midY, this.a.maxY, this.b + 1));

    // The list is detached first, so insert, now seeing children, routes each item to a quadrant
    // instead of appending it back here.
    List<T> items = this.c;
    this.c = null;
    Iterator<T> iterator = items.iterator();
    while (iterator.hasNext()) {
      T item = iterator.next();
      insert(item.getPoint().x, item.getPoint().y, item);
    }
  }

  public Collection<T> search(Bounds range) {
    ArrayList<T> results = new ArrayList<T>();
    search(range, results);
    return results;
  }

  public void clear()
  {
    // Dropping the children discards every item below them; a root that is still a leaf keeps its
    // list object but empties it.
    this.d = null;

    if (this.c != null)
      this.c.clear();
  }

  public void add(T item) {
    Point point = item.getPoint();
    if (this.a.contains(point.x, point.y))
      insert(point.x, point.y, item);
  }

  public interface Item
  {
    Point getPoint();
  }
}
