/*
 * Drives the FinalReport game through its JavaFX scene the way a player would, then checks the
 * scene graph after each step. The toolkit is started once for the class, and each test gets a
 * fresh Stage showing the title. Every read or write of the scene goes through fx, which queues
 * the work on the FX thread and blocks for its result. click, choose and press fire controls and
 * synthetic mouse presses, while nodes, column, image and texts read the root's direct children.
 * scroll presses repeatedly until a watched node moves, so a test can wait out the lock that
 * follows a frog.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the game as a player does: fires the buttons, menu items and mouse presses of the scene
 * that FinalReport shows, and reads the scene graph.
 */
class FinalReportTest {

	/**
	 * Replaced before every test by showTitle; helpers always read its current scene, so they see
	 * whatever scene the last action installed.
	 */
	private Stage stage;

	@BeforeAll
	static void startToolkit() throws InterruptedException {
		// Platform.startup runs the callback on the FX thread once the toolkit is up, and the
		// latch holds the class until then.
		CountDownLatch started = new CountDownLatch(1);
		Platform.setImplicitExit(false); // 終了 closes a window, not the toolkit
		Platform.startup(started::countDown);
		started.await();
	}

	@BeforeEach
	void showTitle() throws Exception {
		// Creating the Stage and calling start must happen on the FX thread; fx waits so the title
		// is shown before the test body runs.
		fx(() -> {
			stage = new Stage();
			new FinalReport().start(stage);
		});
	}

	@Test
	void startShowsTheTitleAndItsMenu() throws Exception {
		assertEquals("Stone and Frog", stage.getTitle());
		assertTrue(texts().contains("Stone and Frog"));
		assertEquals(List.of("簡単", "普通", "難しい", "説明"),
				nodes(Button.class).stream().map(Button::getText).collect(Collectors.toList()));
		Menu menu = nodes(MenuBar.class).get(0).getMenus().get(0);
		assertEquals("メニュー", menu.getText());
		assertEquals(List.of("音設定", "タイトル画面へ", "終了"), names(menu.getItems()));
		assertEquals(List.of("効果音オン", "効果音オフ"), names(((Menu) menu.getItems().get(0)).getItems()));
	}

	@Test
	void eachDifficultyOpensItsColumn() throws Exception {
		String[] names = { "簡単", "普通", "難しい" };
		for (int d = 0; d < 3; d++) {
			click(names[d]);
			// Difficulty d gives 20, 40 or 60 stones; for 難しい they sit at y 600, 500, down to 600
			// - 59 * 100 = -5300.
			int count = 20 * (d + 1);
			List<ImageView> column = column();
			assertEquals(count, column.size());
			for (int i = 0; i < count; i++) {
				assertEquals(300, column.get(i).getX());
				assertEquals(600 - i * 100, column.get(i).getY());
				if (i > 0 && isFrog(column.get(i - 1))) {
					assertFalse(isFrog(column.get(i)), "two frogs side by side");
				}
			}
			// For 簡単 the goal starts at -20 * 100 - 200 = -2200.
			assertEquals(-count * 100 - 200, image("goal.png").get(0).getY());
			assertEquals(count, image("flower.png").size());
			assertEquals(650, image("bush1.png").get(0).getY());
			assertEquals(700, image("player.png").get(0).getY());
			// Returning to the title brings back the difficulty buttons for the next pass.
			choose("タイトル画面へ");
		}
	}

	@Test
	void leftClickScrolls100AndRightClick200() throws Exception {
		click("簡単");
		ImageView goal = image("goal.png").get(0);
		ImageView flower = image("flower.png").get(0);
		ImageView bush = image("bush1.png").get(0);
		// One left press moves each node down 100: goal -2200 to -2100, first flower -10000 to
		// -9900, bush 650 to 750; the right press then adds 200.
		scroll(true, goal);
		assertEquals(-2100, goal.getY());
		assertEquals(-9900, flower.getY());
		assertEquals(750, bush.getY());
		scroll(false, goal);
		assertEquals(-1900, goal.getY());
		assertEquals(-9700, flower.getY());
		assertEquals(950, bush.getY());
	}

	@Test
	void aFrogOnThePlayerTurnsToWaterAndLocksClicks() throws Exception {
		click("難しい");
		stepOnTheFirstFrog();
		ImageView goal = image("goal.png").get(0);
		double y = goal.getY();
		// Slightly over the three seconds that the lock is checked against, so one press must then
		// move the goal 100.
		Thread.sleep(3300);
		press(true);
		assertEquals(y + 100, goal.getY(), "clicks come back after 3 seconds");
	}

	@Test
	void clearShowsTimeAndFrogsThenReturnsToTitle() throws Exception {
		click("簡単");
		List<ImageView> column = column();
		long frogs = column.stream().filter(this::isFrog).count();
		ImageView goal = image("goal.png").get(0);
		ImageView last = column.get(19);
		// The last stone starts at -1300, so 22 left presses bring it to 900; the check inside the
		// loop proves the clear did not come any earlier.
		while (!texts().contains("ゲームクリア！")) {
			assertTrue(last.getY() <= 800, "no clear before the last stone passes 800");
			scroll(true, goal);
		}
		assertEquals(900, last.getY());
		// The clear time must show exactly two decimals.
		assertTrue(texts().stream().anyMatch(t -> t.matches("クリアタイム: \\d+\\.\\d\\d 秒")));
		assertTrue(texts().contains("カエル踏んだ数：" + frogs));
		double y = goal.getY();
		press(true);
		assertEquals(y, goal.getY(), "nothing moves after the clear");
		click("もう一度？");
		assertTrue(texts().contains("Stone and Frog"));
	}

	@Test
	void explanationAndBack() throws Exception {
		click("説明");
		assertEquals(1, image("demo.png").size());
		click("戻る");
		assertTrue(texts().contains("Stone and Frog"));
	}

	@Test
	void soundSettingPrintsItsNameAndFrogsStillCount() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush and UTF-8 let the Japanese item names be decoded exactly; the finally block
		// restores the console even if choose fails.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			choose("効果音オフ");
			choose("効果音オン");
			choose("効果音オフ");
		} finally {
			System.setOut(console);
		}
		assertEquals(String.format("効果音オフ%n効果音オン%n効果音オフ%n"), out.toString("UTF-8"));
		// With sound off, stepping on a frog must still lock clicks.
		click("難しい");
		stepOnTheFirstFrog();
	}

	@Test
	void menuReturnsToTitleAndEnds() throws Exception {
		// Kept so the test can prove タイトル画面へ installs a new Scene rather than reusing this one.
		Scene title = stage.getScene();
		choose("タイトル画面へ");
		assertNotSame(title, stage.getScene());
		assertTrue(texts().contains("Stone and Frog"));
		assertEquals(1, nodes(MenuBar.class).get(0).getMenus().size());
		click("普通");
		choose("タイトル画面へ");
		assertTrue(texts().contains("Stone and Frog"));
		choose("終了");
		assertFalse(stage.isShowing());
	}

	@Test
	void aNewGameCountsOnlyItsOwnFrogs() throws Exception {
		click("難しい");
		List<ImageView> hard = column();
		int frog = 21; // the first frog above the column of 簡単
		while (!isFrog(hard.get(frog))) {
			frog++;
		}
		ImageView goal = image("goal.png").get(0);
		for (int i = 0; i < frog - 20; i++) { // so that the old frog would reach the player one click before the clear
			scroll(true, goal);
		}
		// Leaves the hard game unfinished; the easy game's count must not include frogs from the
		// old column.
		choose("タイトル画面へ");
		click("簡単");
		long frogs = column().stream().filter(this::isFrog).count();
		goal = image("goal.png").get(0);
		while (!texts().contains("ゲームクリア！")) {
			scroll(true, goal);
		}
		// The supplier builds the list of texts only when the assertion fails.
		assertTrue(texts().contains("カエル踏んだ数：" + frogs), texts()::toString);
	}

	private void stepOnTheFirstFrog() throws Exception {
		List<ImageView> column = column();
		ImageView frog = column.stream().filter(this::isFrog).findFirst().orElseThrow();
		ImageView goal = image("goal.png").get(0);
		// 700 is the player's row; the frog must have turned to water once it is there.
		while (frog.getY() < 700) {
			scroll(true, goal);
		}
		assertEquals(700, frog.getY());
		assertTrue(frog.getImage().getUrl().endsWith("water.png"));
		double y = goal.getY();
		// Neither button may move the goal while clicks are locked.
		press(true);
		press(false);
		assertEquals(y, goal.getY(), "clicks are locked after a frog");
	}

	// 一回動くまで押す。カエルの後はクリックが効かないので待つ
	private void scroll(boolean primary, ImageView moving) throws Exception {
		double y = moving.getY();
		// Up to 50 presses 100 ms apart, about 4.9 seconds in all, which outlasts the three-second
		// lock; assertNotEquals fails if nothing moved.
		for (int i = 0; i < 50 && moving.getY() == y; i++) {
			if (i > 0) {
				Thread.sleep(100);
			}
			press(primary);
		}
		assertNotEquals(y, moving.getY());
	}

	private void press(boolean primary) throws Exception {
		// The press lands at scene point (350, 400), and the primary or secondary down flag
		// matches the button.
		fx(() -> Event.fireEvent(stage.getScene(), new MouseEvent(MouseEvent.MOUSE_PRESSED, 350, 400, 350, 400,
				primary ? MouseButton.PRIMARY : MouseButton.SECONDARY, 1, false, false, false, false,
				primary, false, !primary, false, false, false, null)));
	}

	private boolean isFrog(ImageView view) {
		// A frog is recognized only by the file name at the end of its image URL.
		return view.getImage().getUrl().endsWith("kaeru.png");
	}

	/** Stones, frogs and water from the bottom of the column up. */
	private List<ImageView> column() throws Exception {
		// Matches by image file name, and sorting by descending y puts the largest y at index 0.
		return nodes(ImageView.class).stream()
				.filter(v -> v.getImage().getUrl().matches(".*(kaeru|stone|water)\\.png"))
				.sorted(Comparator.comparingDouble(ImageView::getY).reversed()).collect(Collectors.toList());
	}

	private List<ImageView> image(String name) throws Exception {
		return nodes(ImageView.class).stream().filter(v -> v.getImage().getUrl().endsWith(name))
				.collect(Collectors.toList());
	}

	private List<String> texts() throws Exception {
		return nodes(Text.class).stream().map(Text::getText).collect(Collectors.toList());
	}

	private void click(String button) throws Exception {
		// The lookup runs on the FX thread through nodes, and fire is queued in a second call;
		// orElseThrow fails the test when no button has that text.
		fx(nodes(Button.class).stream().filter(b -> b.getText().equals(button)).findFirst().orElseThrow()::fire);
	}

	private void choose(String item) throws Exception {
		// Only the first menu is searched; if find returns null, binding ::fire throws
		// NullPointerException.
		fx(find(nodes(MenuBar.class).get(0).getMenus().get(0).getItems(), item)::fire);
	}

	/**
	 * Depth-first search that descends into submenus such as 音設定; the first match in menu order
	 * wins.
	 */
	private static MenuItem find(List<MenuItem> items, String text) {
		for (MenuItem item : items) {
			MenuItem found = item.getText().equals(text) ? item
					: item instanceof Menu ? find(((Menu) item).getItems(), text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> names(List<MenuItem> items) {
		return items.stream().map(MenuItem::getText).collect(Collectors.toList());
	}

	private <T> List<T> nodes(Class<T> type) throws Exception {
		// Only the root's direct children are read, so nodes nested deeper are not found.
		return fx(() -> stage.getScene().getRoot().getChildrenUnmodifiable().stream().filter(type::isInstance)
				.map(type::cast).collect(Collectors.toList()));
	}

	private static void fx(Runnable job) throws Exception {
		// Executors.callable wraps the job so it returns null.
		fx(Executors.callable(job));
	}

	private static <T> T fx(Callable<T> job) throws Exception {
		// Any exception from the job comes back as ExecutionException, and a job still running
		// after ten seconds gives TimeoutException.
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}
}
