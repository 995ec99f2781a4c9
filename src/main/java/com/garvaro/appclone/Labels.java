package com.garvaro.appclone;

final class Labels {
    static final String DEFAULT_FORMAT = "{id}: {name}";

    /**
     * A null or blank pattern falls back to DEFAULT_FORMAT, and runs of whitespace collapse to one
     * space. A result that does not already show the name gets it appended: "{id}" with id 3 and
     * name "Work" gives "3 Work".
     */
    static String format(String pattern, int id, String name, String clone) {
        if (name == null) name = "";
        if (pattern == null || pattern.trim().isEmpty()) pattern = DEFAULT_FORMAT;
        String out = pattern.replace("{id}", String.valueOf(id))
                .replace("{name}", name)
                .replace("{clone}", clone == null ? "" : clone)
                .replaceAll("\\s+", " ").trim();
        if (out.isEmpty()) return name;
        return !name.isEmpty() && !out.contains(name.replaceAll("\\s+", " ").trim()) ? out + " " + name : out;
    }

    private Labels() {}
}
