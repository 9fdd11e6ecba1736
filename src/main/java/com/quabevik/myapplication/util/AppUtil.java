/*
 * Deep-copies a course by writing it to an in-memory Java serialization stream and reading it
 * back, so objects nested in the course are duplicated rather than shared with the original.
 */
package com.quabevik.myapplication.util;

import com.quabevik.myapplication.entity.Course;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AppUtil {

    /**
     * An independent copy of the course, made through its serialized form.
     */
    public static Course copy(Course course) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the object stream flushes its buffered bytes into the array before
            // toByteArray reads them.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // A course that can't be serialized throws NotSerializableException, an
                // IOException, which ends up rethrown unchecked below.
                out.writeObject(course);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Course) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Course could not be copied", e);
        }
    }
}
