package com.kx.asmr.entity;

/** A row of a sound page: a group header (typeItem 1), a sound (2) or the footer (3). */
public class TypeEntity {
    public int typeItem;
    public String name;
    /** The bundled asset of an ASMR sound; null for sounds fetched from the audio host. */
    public String asmrName;
    /** What GlideUtil.loadImage loads. */
    public String icon;
    public boolean isVip;
    public boolean isSelect;
    public boolean loading;
    public int loadProgress;
    public int loadGeneration;
    /** The local path that plays. */
    public String ypUrl;
    /** Volume, 0 to 1. */
    public float yl = 0.5f;
}
