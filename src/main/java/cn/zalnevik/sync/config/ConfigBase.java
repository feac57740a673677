/*
 * Empty base type that ConfigStore extends.
 */
package cn.zalnevik.sync.config;

public class ConfigBase {
}
