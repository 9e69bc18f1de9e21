/*
 * Stand-in for the host platform's MainEntityType (kd.bos), not its code: an entity's name.
 */
package kd.bos.entity;

import java.io.Serializable;

public class MainEntityType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
