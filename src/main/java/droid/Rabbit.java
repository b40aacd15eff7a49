package droid;

import droid.entities.Gidrah;
import droid.features.GidrahFeature;

import java.io.Serializable;

/**
 * A droid on the players' side: the one a player is in (the host) or a friendly bot.
 */
public interface Rabbit extends Serializable {

	/** @return true if a player is inside this droid */
	boolean isHost();

	/** Sets the player inside (1 or 2), or -1 for none. */
	void setPlayerNumber(int number);

	/** @return the player inside, or -1 */
	int getPlayerNumber();

	/** @return the player this droid fights for */
	int getPlayerAllegiance();

	/** Repairs all damage. */
	void repair();

	/** Puts the droid back on the map at the tile. */
	void respawn(int tileX, int tileY);

	/** Moves the droid to the tile. */
	void teleport(int tileX, int tileY);

	/** @return the droid's buffs */
	PowerupStats getPowerupStats();

	/** @return the droid's feature */
	GidrahFeature getFeature();

	/** @return the droid's radius in pixels */
	float getRadius();

	/** @return true if its weapon can hurt the gidrah */
	boolean canDamage(Gidrah gidrah);

	/** @return the max hit points, reduced by the battery */
	int getAttenuatedMaxHitPoints();

	/** @return the max hit points */
	int getMaxHitPoints();

	/** @return the hit points left */
	int getHitPoints();

	/** @return true if immune to lasers */
	boolean isLaserProof();

	/** @return true if immune to disruptors */
	boolean isDisruptorProof();

	/** @return true if immune to flames */
	boolean isFlameProof();

	/** @return true if its bullets slide through walls */
	boolean isSlurpyBullets();

	/** @return true if its bullets bounce off walls */
	boolean isBouncyBullets();

	/** @return true if its label is showing */
	boolean isShowingLabel();

	/** @return the gidrah behind it */
	Gidrah getGidrah();

	/** Ends a demo droid. */
	void expireDemo();

	/** @return the area it is in */
	int getArea();

	/** @return the distance from the entity to it, in pixels */
	float getDistanceTo(Entity entity);

	/** Adds (or with a negative delta removes) hit points. */
	void addHitPoints(int delta);

	/** @return its extra damage */
	int getExtraDamage();

	/** @return its extra battery */
	int getExtraBattery();

	/** @return its extra recharge */
	int getExtraRecharge();

	/** @return its armour */
	int getArmour();
}
