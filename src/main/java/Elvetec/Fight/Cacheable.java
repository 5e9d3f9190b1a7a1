package Elvetec.Fight;

/**
 * Shared by the game's screens and loaders. STAGE_LEVELS holds one strength per stage, read into
 * FightCanvas.stageLevel when a stage loads.
 */
public interface Cacheable
{
	byte[] STAGE_LEVELS = {0, 1, 1, 2, 2, 3, 3, 4};
}
