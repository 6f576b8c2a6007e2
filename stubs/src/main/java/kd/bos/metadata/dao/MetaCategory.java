// Stand-in for the platform: kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
