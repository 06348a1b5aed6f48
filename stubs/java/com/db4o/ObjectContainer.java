/*
 * Stand-in for db4o's object container (see Db4oEmbedded): stored objects in memory by identity,
 * written to the database file as one JSON entry per object (class name and fields) at commit.
 */
package com.db4o;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike db4o, which stores an object reachable from several others only once, this stub writes
 * each stored object's whole graph as separate JSON through Gson, so after a reopen shared
 * references come back as distinct copies. The configuration's depth and cascade settings are
 * never consulted.
 */
public class ObjectContainer {

    private static final Gson GSON = new Gson();
    private final File file;
    private final List<Object> objects = new ArrayList<>();

    ObjectContainer(String path) {
        file = new File(path);
        if (!file.exists()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement each : new JsonParser().parse(reader).getAsJsonArray()) {
                JsonObject entry = each.getAsJsonObject();
                objects.add(GSON.fromJson(entry.get("object"), Class.forName(entry.get("class").getAsString())));
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /**
     * Stores a new object, or keeps an already stored one (its changes are written at commit).
     */
    public void store(Object object) {
        if (indexOf(object) < 0) {
            objects.add(object);
        }
    }

    public void delete(Object object) {
        int index = indexOf(object);
        if (index >= 0) {
            objects.remove(index);
        }
    }

    public <T> List<T> query(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object each : objects) {
            if (type.isInstance(each)) {
                result.add(type.cast(each));
            }
        }
        return result;
    }

    public void commit() {
        JsonArray entries = new JsonArray();
        for (Object each : objects) {
            JsonObject entry = new JsonObject();
            entry.addProperty("class", each.getClass().getName());
            entry.add("object", GSON.toJsonTree(each));
            entries.add(entry);
        }
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(entries, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    public boolean close() {
        commit();
        return true;
    }

    private int indexOf(Object object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                return i;
            }
        }
        return -1;
    }
}
