package de.lorveria.viewer.common.io;

public @interface Options {
	/* Boolean Optional value */
	public boolean enabled() default true;

	/* Boolean Optional value */
	public boolean strict() default true;
}
