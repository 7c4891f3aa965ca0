package app.constants;

public interface Constants {
	int[] weights = {1, 6, 3, 5};
}
