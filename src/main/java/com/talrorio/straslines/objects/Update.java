/*
 * Pairs an integer version with a priority, either optional or mandatory.
 */
package com.talrorio.straslines.objects;

public class Update
{
	public int version;
	public Priorite priorite;

	public Update(int version, Priorite priorite)
	{
		this.version = version;
		this.priorite = priorite;
	}

	/**
	 * A priority of 0 maps to FACULTATIF; every other value, negatives included, maps to
	 * OBLIGATOIRE.
	 */
	public Update(int version, int priorite)
	{
		this.version = version;

		if(priorite == 0)
			this.priorite = Priorite.FACULTATIF;
		else
			this.priorite = Priorite.OBLIGATOIRE;
	}

	public enum Priorite
	{
		FACULTATIF, OBLIGATOIRE
	}
}
