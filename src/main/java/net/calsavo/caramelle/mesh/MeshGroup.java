/*
 * Draws its meshes in list order; each Mesh pushes and pops its own matrix, so every one starts
 * from the transform the caller set.
 */
package net.calsavo.caramelle.mesh;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Meshes kept and drawn in the order they were added.
 */
public class MeshGroup
{
	private ArrayList<Mesh> meshes = new ArrayList<Mesh>();

	public void add(Mesh mesh)
	{
		meshes.add(mesh);
	}

	public void remove(int index)
	{
		meshes.remove(index);
	}

	public void clear()
	{
		meshes.clear();
	}

	public int size()
	{
		return meshes.size();
	}

	public void draw(GL10 gl)
	{
		for (int i = 0; i < meshes.size(); i++)
			meshes.get(i).draw(gl);
	}
}
