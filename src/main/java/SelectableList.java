import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 한 그룹의 미디어 항목을 이름순으로 나열하는 추상 MIDP LCDUI 목록 화면입니다.
 */
public abstract class SelectableList
  extends List implements CommandListener {

    protected static final Command backCommand = new Command(LocalizedStrings.getString("4"), Command.BACK, 1);
    protected static final Command selectCommand = new Command(LocalizedStrings.getString("7"), Command.ITEM, 2);
    protected static final Command helpCommand = new Command(LocalizedStrings.getString("3"), Command.HELP, 3);

    public final Object context;
    protected final AppNavigator controller;
    protected final int groupId;
    protected Vector items;

    /**
     * 주어진 항목 중 지정된 그룹의 항목으로 목록을 만들고 명령을 등록합니다.
     */
    public SelectableList(AppNavigator controller, Object context, int groupId, PeerFile[] newItems) {
        super(LocalizedStrings.getString("8"), Choice.IMPLICIT);
        this.controller = controller;
        this.context = context;
        this.groupId = groupId;
        items = filterItems(groupId, newItems, true);
        addCommand(backCommand);
        addCommand(helpCommand);
        if (items.size() > 0) {
            // The select command is added only when the first list has items.
            setSelectCommand(selectCommand);
        }
        setCommandListener(this);
    }

    /**
     * 뒤로 명령과 항목 선택 명령을 처리합니다.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.BACK) {
            controller.goBack();
        } else if (c.getCommandType() == Command.ITEM) {
            // Only the command whose label matches string "7" opens an item. Other ITEM commands a
            // subclass adds do nothing here.
            if (LocalizedStrings.getString("7").equals(c.getLabel())) {
                openItem((PeerFile) items.elementAt(getSelectedIndex()));
            }
        }
    }

    public final void setItems(PeerFile[] newItems) {
        items = filterItems(groupId, newItems, true);
        showItems(items);
    }

    /**
     * 주어진 미디어 항목 목록에서 지정된 그룹에 속하는 항목만 추출하는 도우미 함수입니다.
     * 
     * @param groupId 항목을 필터링하는 데 사용할 그룹 ID
     * @param items 필터링할 기존 항목 목록
     * @param sort 이름순으로 정렬할지 여부
     * @return 요청된 항목 목록의 필터링된 복사본
     */
    protected static Vector filterItems(int groupId, PeerFile[] items, boolean sort) {
        Vector itemsInOrder = new Vector();

        for (int i = 0; i < items.length; i++) {
            // If sort is false, input order is kept.
            if (items[i].type != groupId) continue;

            if (sort) {
                Enumeration elements = itemsInOrder.elements();
                int elementIndex = 0;
                boolean done = false;

                // 이름 순서에 맞는 위치에 항목을 삽입합니다.
                while (elements.hasMoreElements()) {
                    PeerFile element = (PeerFile) elements.nextElement();

                    // 두 번째 요소보다 사전적으로 첫 번째 요소가 더 작기 때문에 결과가 음수가 됩니다.
                    if (items[i].name.compareTo(element.name) < 0) {
                        // An item goes in only before a strictly greater name, so equal names keep
                        // input order. For example, "b", "a", "b2" becomes "a", "b", "b2".
                        itemsInOrder.insertElementAt(items[i], elementIndex);
                        done = true;
                        break;
                    }

                    elementIndex++;
                }

                if (done) continue;
            }
            itemsInOrder.addElement(items[i]);
        }

        return itemsInOrder;
    }

    /**
     * 파생 화면이 새 항목 목록을 화면에 반영합니다.
     * 
     * @param items 표시할 항목 목록
     */
    protected abstract void showItems(Vector items);

    private void openItem(PeerFile file) {
        PlaybackForm form = new PlaybackForm(controller, context, file);
        controller.pushScreen(form);
        // A load that fails goes back from this form, so it starts only once the form is pushed.
        new Thread(form).start();
    }
}
