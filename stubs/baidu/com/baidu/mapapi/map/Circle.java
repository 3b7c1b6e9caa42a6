// Stand-in for the Baidu map SDK, for running the app here (no registry serves the SDK).
// Written from the app's callers: only the members the app uses.
package com.baidu.mapapi.map;

public class Circle extends Overlay {
    Circle(CircleOptions options) {
        super(options);
    }
}
