/*
 * Pairs an integer id with a list of Group objects, stored by reference.
 */
package cn.zalnevik.button;

import java.util.List;

public class Section {
	public int id;
	public List<Group> groups;

	public Section(int id, List<Group> groups) {
		this.id = id;
		this.groups = groups;
	}
}
